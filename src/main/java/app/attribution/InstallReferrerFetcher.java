/*
 * Reads the install referrer through a fresh InstallReferrerClient and reports it to the callback
 * once the client connects. On an OK setup code it reads the details and ends the connection. Any
 * other setup code, or a service disconnect, resolves null. An exception while reading rejects.
 */
package app.attribution;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

class InstallReferrerFetcher implements ResolvableTask<ReferrerDetails, Exception> {
    private final Context context;

    InstallReferrerFetcher(Context context) {
        this.context = context;
    }

    @Override
    public void execute(final ResultCallback<ReferrerDetails, Exception> callback) {
        // Each execute builds and connects its own client.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                ReferrerDetails response = null;
                // Any other setup code skips the read and resolves with null.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        // endConnection runs whether or not the read succeeds. A throw from
                        // either call rejects the callback.
                        try {
                            response = client.getInstallReferrer();
                        } finally {
                            client.endConnection();
                        }
                    } catch (Exception e) {
                        callback.reject(e);
                        return;
                    }
                }
                callback.resolve(response);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // A disconnect is treated as having no referrer, not as a failure.
                callback.resolve(null);
            }
        });
    }
}
