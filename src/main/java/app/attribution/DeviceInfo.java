/*
 * Serializes basic device fields into one JSON object, with nested objects for type, os and
 * display.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for device information
 */
class DeviceInfo implements JsonSerializable {
    private final String name;
    private final String model;
    private final String product;
    private final DeviceType type;
    private final VersionPayload os;
    private final ScreenSize display;

    DeviceInfo(String name, String model, String product, DeviceType type, VersionPayload os, ScreenSize display) {
        this.name = name;
        this.model = model;
        this.product = product;
        this.type = type;
        this.os = os;
        this.display = display;
    }

    /**
     * type, os and display must be non-null, because their serializers are called directly. With
     * org.json, a null name, model or product leaves that key out.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("model", model);
        json.put("product", product);
        json.put("type", type.toJSON());
        json.put("os", os.toJson());
        json.put("display", display.toJson());
        return json;
    }
}
