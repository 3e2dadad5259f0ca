/*
 * Serializes a version string and an integer level as JSON under the keys "version" and "level",
 * the same shape that OsInfo produces.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class VersionPayload implements JsonSerializable {
    private final String version;
    private final int level;

    VersionPayload(String version, int level) {
        this.version = version;
        this.level = level;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("level", level);
        return json;
    }
}
