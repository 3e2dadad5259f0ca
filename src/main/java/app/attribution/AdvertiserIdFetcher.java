/*
 * Resolves the device advertising id through Google Play services and caches it in a static field,
 * so the first successful read is reused by every instance.
 */
package app.attribution;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertiserIdFetcher implements ResolvableTask<String, Exception> {
    private final Context appContext;
    private final Logger reporter;
    private static String cachedAdvertiserId;

    AdvertiserIdFetcher(Context context, Logger logger) {
        appContext = context;
        reporter = logger;
    }

    @Override
    public void execute(ResultCallback<String, Exception> callback) {
        if (cachedAdvertiserId == null) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                cachedAdvertiserId = adInfo.getId();
            } catch (Exception e) {
                // On failure the cache stays null: the callback still resolves, with null, and the
                // next execute retries the lookup.
                reporter.error("Failed to read advertiser id", e);
            }
        }

        callback.resolve(cachedAdvertiserId);
    }
}
