/*
 * Display size serialized as an object with "width" and "height" integers.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenSize implements JsonSerializable {
    private final int width;
    private final int height;

    ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        return json;
    }
}
