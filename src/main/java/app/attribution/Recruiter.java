/*
 * Reads the required advertiserId and clientId strings of a recruiter. A missing key throws
 * JSONException.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class Recruiter {
    private final String advertiserId;
    private final String clientId;

    Recruiter(JSONObject json) throws JSONException {
        advertiserId = json.getString("advertiserId");
        clientId = json.getString("clientId");
    }

    String getAdvertiserId() {
        return advertiserId;
    }

    String getClientId() {
        return clientId;
    }
}
