/*
 * Publishes one user event. It blocks until the advertiser id and the session info are available,
 * builds the request payload from the event, and posts it through a new ApiClient. The result
 * reaches the callback asynchronously from the API listener, or directly when a wait or a build
 * step throws. When run under RetryingTask, each attempt repeats the whole sequence.
 */
package app.attribution;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONObject;

class PublishTask implements ResolvableTask<UserEvent, Exception> {
    private final Context context;
    private final UserEvent event;
    private final Future<String> advertiserIdFuture;
    private final Future<SessionInfo> attributionFuture;
    private final BundleVersionReceiver bundleReceiver;
    private final Environment environment;
    private final String appToken;


    PublishTask(Context context, UserEvent event,
                Future<String> advertiserIdFuture, Future<SessionInfo> attributionFuture,
                BundleVersionReceiver bundleReceiver,
                Environment environment, String appToken)
    {
        this.context = context;
        this.event = event;
        this.advertiserIdFuture = advertiserIdFuture;
        this.attributionFuture = attributionFuture;
        this.bundleReceiver = bundleReceiver;
        this.environment = environment;
        this.appToken = appToken;
    }

    @Override
    public void execute(final ResultCallback<UserEvent, Exception> callback) {
        try {
            // get() blocks this executor thread until the advertiser id fetch finishes. A failed
            // fetch surfaces as ExecutionException and is rejected below.
            String advertiserId = advertiserIdFuture.get();
            // A null advertiser id counts as a failure of this attempt.
            if (advertiserId == null) {
                callback.reject(new RuntimeException("Failed to acquire advertiser id"));
                return;
            }
            // If the attribution fetch failed, this throws and the attempt is rejected.
            SessionInfo attribution = attributionFuture.get();
            UUID sessionId = attribution.getSessionId();

            DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
            // The payload is rebuilt on every attempt, so its ids and timestamps are new each
            // time.
            JsonSerializable payload = event.toPayload(context, deviceInfo, advertiserId, sessionId, bundleReceiver);

            ApiClient client = new ApiClient(environment, appToken);
            client.postEvent(context, payload, new ApiClient.ResponseListener() {
                @Override
                public void onError(int errorCode) {
                    // The error code from ApiClient, which is an HTTP status or 0, -1 or -2, is
                    // included in the message.
                    callback.reject(new RuntimeException("Publish post request failed: " + errorCode));
                }

                @Override
                public void onSuccess(JSONObject json) {
                    callback.resolve(event);
                }
            });

        } catch (Exception e) {
            // Catches interruption, failed fetches, and a JSONException thrown by postEvent before
            // anything is sent.
            callback.reject(e);
        }
    }
}
