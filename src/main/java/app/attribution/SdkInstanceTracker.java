package app.attribution;

import java.lang.ref.WeakReference;

/**
 * Tracks the current SDK instance
 */
class SdkInstanceTracker {
    /**
     * Weak, so the tracker never keeps a discarded client alive. A collected client does not
     * trigger the warning.
     */
    private static WeakReference<AttributionClient> currentInstance = null;

    /**
     * Registers a new SDK instance, warning if a previous one is still alive
     */
    static synchronized void registerInstance(AttributionClient instance) {
        if (currentInstance == null) {
            currentInstance = new WeakReference<>(instance);
        } else {
            if (currentInstance.get() != null) {
                instance.logger.warn("Created a second instance of the SDK, avoid this if possible");
            }
            // The newest instance always replaces the previous one, even after a warning.
            currentInstance = new WeakReference<>(instance);
        }
    }
}
