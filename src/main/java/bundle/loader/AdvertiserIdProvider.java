package bundle.loader;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertiser id off the main thread and maps it to the test group of the bundle.
 */
class AdvertiserIdProvider {
    private static final int SLOTS = 10;

    interface Callback {
        void onAdvertiserId(String id);
    }

    /**
     * Calls back on a new background thread, with null when the id can't be read.
     */
    static void fetchAdvertiserId(final Context context, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception ignored) {
                }
                callback.onAdvertiserId(id);
            }
        }).start();
    }

    /**
     * The same id always gives the same group, from 0 to 9; a null id gives 0.
     */
    static int computeSlot(String advertiserId) {
        if (advertiserId == null) {
            return 0;
        }
        return (advertiserId.hashCode() & 0x7fffffff) % SLOTS;
    }
}
