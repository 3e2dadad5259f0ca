/*
 * Stand-in for the Play Install Referrer client, which no registry here serves. There is no Play
 * Store behind it: with the system property install.referrer set it answers OK with that referrer
 * and the package's first-install time as click and install-begin times; without it the service
 * is unavailable.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstallReferrerClient {
    private final Context context;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(System.getProperty("install.referrer") != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws PackageManager.NameNotFoundException {
        long installedSeconds = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        return new ReferrerDetails(System.getProperty("install.referrer"), installedSeconds, installedSeconds);
    }

    public void endConnection() {
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public static class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }
}
