/*
 * Forwards activity resumes and pauses from the application's lifecycle callbacks to an
 * AttributionClient; the other five callbacks are left empty.
 */
package app.attribution;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands resumes and pauses on to the client.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Receives every forwarded call; it is the same client for the listener's whole life.
     */
    private final AttributionClient client;

    ActivityLifecycleListener(AttributionClient client) {
        this.client = client;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        client.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        client.onActivityPaused(activity);
    }

    /**
     * Creation, start, stop, state saving and destruction play no part here; only resumes and
     * pauses reach the client.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
