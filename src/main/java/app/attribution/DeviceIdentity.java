/*
 * Immutable set of device and user identifiers that toJson writes as one flat JSON object.
 */
package app.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceIdentity implements JsonSerializable {
    private final String androidId;
    private final String advertiserId;
    private final String countryIso;
    private final String localeCode;
    private final UUID userId;

    DeviceIdentity(String androidId, String advertiserId, String countryIso, String localeCode, UUID userId) {
        this.androidId = androidId;
        this.advertiserId = advertiserId;
        this.countryIso = countryIso;
        this.localeCode = localeCode;
        this.userId = userId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("androidId", androidId);
        object.put("advertiserId", advertiserId);
        // Country and locale map null to JSONObject.NULL so their keys stay present as JSON null;
        // org.json's put drops a key given a plain null, which is what happens to a null androidId
        // or advertiserId.
        object.put("countryIso", countryIso == null ? JSONObject.NULL : countryIso);
        object.put("localeCode", localeCode == null ? JSONObject.NULL : localeCode);
        object.put("userId", userId.toString());

        return object;
    }
}
