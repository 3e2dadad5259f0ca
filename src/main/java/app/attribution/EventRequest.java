/*
 * The top-level event request body posted by ApiClient.postEvent. It combines the app and SDK
 * versions, the bundle version, the user identity, the device info and the custom event by calling
 * each part's toJson.
 */
package app.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class EventRequest implements JsonSerializable {
    private final UUID id;
    private final VersionInfo appVersion;
    private final VersionInfo sdkVersion;
    private final int bundleVersion;
    private final DeviceIdentity user;
    private final EventDeviceInfo device;
    private final CustomEventPayload event;

    EventRequest(VersionInfo appVersion, VersionInfo sdkVersion, int bundleVersion, DeviceIdentity user, EventDeviceInfo device, CustomEventPayload event) {
        // The id is fixed for this instance. UserEvent.toPayload builds a new request on every
        // publish attempt, so each retry is sent with a new id.
        this.id = UUID.randomUUID();
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.bundleVersion = bundleVersion;
        this.user = user;
        this.device = device;
        this.event = event;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", id.toString());
        json.put("appVersion", appVersion.toJson());
        json.put("sdkVersion", sdkVersion.toJson());
        json.put("bundleVersion", bundleVersion);
        json.put("user", user.toJson());
        json.put("device", device.toJson());
        // A JSONException from any nested part, for example a NaN or infinite event value, aborts
        // the whole serialization.
        json.put("event", event.toJson());

        return json;
    }
}
