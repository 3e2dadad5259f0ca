/*
 * App version serialized as an object with "major" and "minor" integers.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for the app version
 */
class VersionJson implements JsonSerializable {
    private final int major;
    private final int minor;

    VersionJson(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Both keys are always written, because ints cannot be null.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("major", major);
        jsonObject.put("minor", minor);
        return jsonObject;
    }
}
