/*
 * Parses one bundle description into immutable fields, either from a JSON object or from an HTTP
 * response through readBody. hasBundle tells whether a file name was given.
 */
package bundle.loader;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bundle as the server describes it, or as the packaged response.json does. The delta values
 * are null when the server offers no patch.
 */
class BundleInfo {
    private final String url;
    private final String hash;
    private final String fileName;
    private final int version;
    private final String bundleHash;
    private final String deltaUrl;
    private final String deltaFormat;
    private final String deltaHash;

    /**
     * Reads and closes the response. A status other than 2xx throws BundleException.
     */
    BundleInfo(Response response) throws BundleException, IOException, JSONException {
        this(readBody(response));
    }

    BundleInfo(JSONObject json) {
        url = optString(json, "url");
        hash = optString(json, "hash");
        fileName = optString(json, "fileName");
        // An absent or non-numeric version reads as -1.
        version = json.optInt("version", -1);
        bundleHash = optString(json, "bundleHash");
        deltaUrl = optString(json, "deltaUrl");
        deltaFormat = optString(json, "deltaFormat");
        deltaHash = optString(json, "deltaHash");
    }

    private static JSONObject readBody(Response response) throws BundleException, IOException, JSONException {
        try (ResponseBody body = response.body()) {
            // The status is checked inside the try, so the body is closed even when a non-2xx
            // answer throws.
            if (!response.isSuccessful()) {
                throw new BundleException("Bundle server answered " + response.code());
            }
            // A missing body parses the empty string, which makes the JSONObject constructor throw
            // JSONException.
            return new JSONObject(body == null ? "" : body.string());
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null. Other values
        // come back as strings; for example, 42 becomes "42".
        return json.isNull(key) ? null : json.optString(key);
    }

    boolean hasBundle() {
        // Only fileName decides this; url and hash may still be null.
        return fileName != null;
    }

    String getUrl() {
        return url;
    }

    String getHash() {
        return hash;
    }

    String getFileName() {
        return fileName;
    }

    int getVersion() {
        return version;
    }

    String getBundleHash() {
        return bundleHash;
    }

    String getDeltaUrl() {
        return deltaUrl;
    }

    String getDeltaFormat() {
        return deltaFormat;
    }

    String getDeltaHash() {
        return deltaHash;
    }
}
