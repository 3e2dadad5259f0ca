/*
 * Serializes the connection type and OS info, together with a timestamp, into the device part of
 * an event request.
 */
package app.attribution;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class EventDeviceInfo implements JsonSerializable {
    private final ConnectionType connectionType;
    private final OsInfo os;

    EventDeviceInfo(ConnectionType connectionType, OsInfo os) {
        this.connectionType = connectionType;
        this.os = os;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The date is taken when toJson runs, not when the object is built, so each serialization
        // records the current time.
        json.put("date", Iso8601Dates.formatDate(new Date()));
        json.put("connectionType", connectionType.toString());
        json.put("os", os.toJson());
        return json;
    }
}
