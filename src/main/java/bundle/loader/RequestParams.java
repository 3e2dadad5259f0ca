/*
 * Builds the query parameters sent with bundle requests, and reports the client package name and
 * the version code that identify the client.
 */
package bundle.loader;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

class RequestParams {

    static int getVersionCode(Context context, String clientId) {
        // Defaults to 1 when the named package is not installed, which can happen when the
        // stripped client name differs from the running package.
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(clientId, 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    static String getClientName(Context context) {
        // Removes a trailing ".debug", so "a.b.debug" reports as "a.b".
        return context.getPackageName().replaceAll("\\.debug$", "");
    }

    static Map<String, String> buildParams(Context context, String advertiserId,
                                           String baseHash, String currentHash) {

        final String clientName = getClientName(context);
        // The keys are client, version and advertiserId, and advertiserId may be null; baseHash
        // and currentHash are left out when null.
        final Map<String, String> body = new HashMap<>();
        body.put("client", clientName);
        body.put("version", Integer.toString(getVersionCode(context, clientName)));
        body.put("advertiserId", advertiserId);
        if (baseHash != null) {
            body.put("baseHash", baseHash);
        }
        if (currentHash != null) {
            body.put("currentHash", currentHash);
        }
        return body;
    }

    static Map<String, String> buildParamsWithExperiment(Context context, String advertiserId,
                                                         String baseHash, String currentHash,
                                                         String experiment) {
        // Starts from the same map as buildParams and adds experiment only when it is non-null.
        final Map<String, String> params = buildParams(context, advertiserId, baseHash, currentHash);
        if (experiment != null) {
            params.put("experiment", experiment);
        }
        return params;
    }

}
