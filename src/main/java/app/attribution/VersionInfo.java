/*
 * Immutable major and minor version pair serialized as integers, e.g. 2 and 5 become
 * {"major":2,"minor":5}.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class VersionInfo implements JsonSerializable {
    private final int major;
    private final int minor;

    VersionInfo(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("major", major);
        object.put("minor", minor);

        return object;
    }
}
