package app.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Builder class for {@link AttributionClient} objects
 */
public class AttributionSdkBuilder implements SdkBuilder {
    final Context context;
    final String appKey;
    Logger logger;
    Tracker transport;
    boolean autoStart;
    boolean sessionTracking;
    Activity currentActivity;

    /**
     * Constructor for the builder
     *
     * @param context for the current application
     * @param appKey  app key of the application
     */
    public AttributionSdkBuilder(Context context, String appKey) {
        // Keeps the application context, so an Activity passed in is not retained. This is also
        // what lets build find an Application.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.logger = new LogcatLogger();
        this.transport = new EmptyFeature();
        this.autoStart = true;
        this.sessionTracking = true;
        currentActivity = null;
    }

    @Override
    public SdkBuilder setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    @Override
    public SdkBuilder setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    @Override
    public SdkBuilder setSessionTracking(boolean sessionTracking) {
        this.sessionTracking = sessionTracking;
        return this;
    }

    @Override
    public SdkBuilder setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    /**
     * Builds a {@link AttributionClient} instance which can be used to track attributions
     *
     * @return a fully configured instance
     */
    public AttributionTracker build() {
        Application app;
        // Session tracking needs the context to be an Application. With tracking off, app is null
        // and no warning is logged.
        if (sessionTracking && context instanceof Application) {
            app = (Application) context;
        } else {
            app = null;
            if (sessionTracking) {
                // Only warns; the client is still built, with a null Application.
                logger.warn("(Application-)Context is not an instance of Application, session tracking will not be available");
            }
        }
        // The builder passes itself and its settings; currentActivity is null unless it was set.
        return new AttributionClient(this, app, currentActivity);
    }

}
