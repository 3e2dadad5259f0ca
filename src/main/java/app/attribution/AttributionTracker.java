package app.attribution;

import java.util.concurrent.Future;

/**
 * Interface definition for attribution clients
 */
public interface AttributionTracker {
    /**
     * Trigger the initial attribution request so that the client is able to acquire
     * attribution information.
     *
     * @return A future attribution info container
     */
    Future<SessionInfo> getAttribution();

    /**
     * Tracks an event <code>event</code> once.
     *
     * @param event the event to track
     * @return A future void that resolves if the event was tracked successfully, see {@link EventBuilder} for more information about building events
     */
    Future<?> trackEvent(UserEvent event);

    /**
     * Attaches <code>callback</code> to the supplied <code>future</code>.
     *
     * @param future   the future to observe
     * @param callback given callback that receives the result of the future once it is resolved
     * @param <V>      Future/result type
     */
    <V> void observe(Future<V> future, ResultCallback<V, Exception> callback);
}
