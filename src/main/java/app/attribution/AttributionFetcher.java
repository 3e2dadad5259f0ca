/*
 * Builds an attribution request for this device, posts it, and turns the server's answer into a
 * SessionInfo for the callback. execute first blocks on the install referrer future, then on the
 * advertiser id future. It builds the JSON body through SessionFactory and sends it with
 * ApiClient. The response listener either rejects or parses the reply, stores it through
 * BundleStore, and resolves. Failures before the request is sent are caught by the outer try and
 * passed to reject.
 */
package app.attribution;

import android.content.Context;

import com.android.installreferrer.api.ReferrerDetails;

import java.text.ParseException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a ResolvableTask, so every outcome reaches the caller through callback.resolve or
 * callback.reject, not through a return value or a thrown exception.
 */
class AttributionFetcher implements ResolvableTask<SessionInfo, Exception> {
    private final Context context;
    private final Future<String> advertiserIdFuture;
    private final Future<ReferrerDetails> referrerFuture;
    private final Environment environment;
    private final String appToken;
    private final Logger logger;

    AttributionFetcher(Context context, Future<String> advertiserIdFuture, Future<ReferrerDetails> referrerFuture, Environment environment, String appToken, Logger logger) {
        this.context = context;
        this.advertiserIdFuture = advertiserIdFuture;
        this.referrerFuture = referrerFuture;
        this.environment = environment;
        this.appToken = appToken;
        this.logger = logger;
    }

    @Override
    public void execute(final ResultCallback<SessionInfo, Exception> callback) {
        ReferrerDetails referrerInfo = null;
        try {
            // continue without referrer if it cannot be read
            try {
                // Blocks the calling thread until the referrer task finishes. Any exception,
                // interruption included, leaves referrerInfo null, and the request is still sent.
                referrerInfo = referrerFuture.get();
            } catch (Exception e) {
                logger.error("Failed to read install referrer", e);
            }

            // A missing advertiser id stops the task here, before any request is built. The id is
            // read again at the next statement, and a completed Future returns the same result
            // each time.
            if (advertiserIdFuture.get() == null) {
                callback.reject(new RuntimeException("Failed to acquire advertiser id"));
                return;
            }
            SessionFactory factory = new SessionFactory(context, DeviceInfoProvider.getInstance(), advertiserIdFuture.get(), referrerInfo);
            // A JSONException from toJson goes to the outer catch and rejects the callback.
            JSONObject request = factory.build().toJson();
            ApiClient client = new ApiClient(environment, appToken);
            client.requestAttribution(context, request.toString(), new ApiClient.ResponseListener() {
                @Override
                public void onError(int code) {
                    // Only the numeric status code is kept in the rejection message.
                    callback.reject(new RuntimeException("Attribution post request failed: " + code));
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // A null result means the reply was null or one of the caught exceptions was
                    // thrown while reading it.
                    SessionInfo sessionInfo = parseAttribution(response);
                    if (sessionInfo == null) {
                        callback.reject(new RuntimeException("Parsing server response failed"));
                        return;
                    }
                    // The result is saved before resolve, so a stored copy exists by the time the
                    // callback runs.
                    BundleStore.save(context, sessionInfo);
                    callback.resolve(sessionInfo);
                }

                private SessionInfo parseAttribution(JSONObject response) {
                    if (response == null) return null;
                    SessionInfo info = null;
                    try {
                        AttributionResponse result = new AttributionResponse(response);
                        // Channel and network each become an AttributionResult.Network of id and
                        // name. A missing recruiter becomes null, and otherwise a Campaign built
                        // from advertiser id then client id.
                        info = new AttributionResult(
                                result.getUser().getUuid(),
                                result.getAttribution().getId(),
                                result.getAttribution().getType(),
                                new AttributionResult.Network(result.getAttribution().getChannel().getId(), result.getAttribution().getChannel().getName()),
                                new AttributionResult.Network(result.getAttribution().getNetwork().getId(), result.getAttribution().getNetwork().getName()),
                                result.getAttribution().getSubId(),
                                result.getAttribution().getSubAppId(),
                                result.getAttribution().getAdSetId(),
                                result.getRecruiter() == null ? null : new AttributionResult.Campaign(result.getRecruiter().getAdvertiserId(), result.getRecruiter().getClientId()),
                                result.getAttribution().getAttributedAt(),
                                result.getUser().getAppInstallCount()
                        );
                    } catch (JSONException | IllegalArgumentException | ParseException e) {
                        // Only JSONException, IllegalArgumentException and ParseException are
                        // caught here, and they leave info null. Other exceptions leave this
                        // method.
                        logger.error("Failed to parse attribution", e);
                    }
                    return info;
                }
            });
        } catch (Exception e) {
            callback.reject(e);
        }
    }
}
