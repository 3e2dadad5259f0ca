/*
 * Top-level attribution request body that combines version, user, device and referrer objects
 * under fixed keys.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for attribution request payload
 */
class RequestPayload implements JsonSerializable {
    private final VersionJson appVersion;
    private final IdentifierPayload user;
    private final DeviceInfo device;
    private final AttributionDatesPayload referrer;

    RequestPayload(VersionJson appVersion, IdentifierPayload user, DeviceInfo device, AttributionDatesPayload referrer) {
        this.appVersion = appVersion;
        this.user = user;
        this.device = device;
        this.referrer = referrer;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appVersion", appVersion.toJson());
        json.put("user", user.toJson());
        json.put("device", device.toJson());
        // A missing referrer is still sent, as the key "referrer" with a JSON null, rather than
        // being left out.
        json.put("referrer", referrer != null ? referrer.toJson() : JSONObject.NULL);
        return json;
    }
}
