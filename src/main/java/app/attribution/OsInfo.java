/*
 * Serializes the OS version string and the integer API level as JSON for the event's device info.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class OsInfo implements JsonSerializable {
    private final String version;
    private final int level;

    OsInfo(String version, int level) {
        this.version = version;
        this.level = level;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        // level is written as a JSON number, and version as a string.
        json.put("level", level);
        return json;
    }
}
