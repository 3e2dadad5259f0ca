package app.attribution;

import android.app.Activity;

/**
 * Settings of an {@link AttributionTracker} before it is built. Each setter returns the builder.
 */
public interface SdkBuilder {
    SdkBuilder setLogger(Logger logger);

    SdkBuilder setAutoStart(boolean autoStart);

    SdkBuilder setSessionTracking(boolean sessionTracking);

    SdkBuilder setCurrentActivity(Activity activity);

    AttributionTracker build();
}
