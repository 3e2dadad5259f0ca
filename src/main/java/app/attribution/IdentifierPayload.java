/*
 * Serializes the device identifiers. countryIso is always present in the output, as JSON null when
 * it is unknown.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class IdentifierPayload implements JsonSerializable {
    private final String androidId;
    private final String advertiserId;
    private final String countryIso;

    IdentifierPayload(String androidId, String advertiserId, String countryIso) {
        this.androidId = androidId;
        this.advertiserId = advertiserId;
        this.countryIso = countryIso;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidId", androidId);
        json.put("advertiserId", advertiserId);

        // put with a Java null would drop the key, so JSONObject.NULL is used to keep
        // "countryIso": null. A null androidId or advertiserId is simply left out.
        if (countryIso == null)
            json.put("countryIso", JSONObject.NULL);
        else
            json.put("countryIso", countryIso);

        return json;
    }
}
