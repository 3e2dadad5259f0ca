package app.attribution;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * happenedAt is captured at construction, which happens on each publish attempt. A null unit
 * is sent as unit "event". Null dimensions are dropped by put. A NaN or infinite value makes put
 * throw JSONException.
 */
class CustomEventPayload implements JsonSerializable {
    private final Date happenedAt;
    private final String name;
    private final String dimension1;
    private final String dimension2;
    private final String dimension3;
    private final double value;
    private final MetricUnit unit;

    CustomEventPayload(String name, String dimension1, String dimension2, String dimension3, double value, MetricUnit unit) {
        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
        this.happenedAt = new Date();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("dimension1", dimension1);
        json.put("dimension2", dimension2);
        json.put("dimension3", dimension3);
        json.put("value", value);
        json.put("unit", unit == null ? MetricUnit.DEFAULT_UNIT : unit.toString());
        json.put("happenedAt", Iso8601Dates.formatDate(happenedAt));
        return json;
    }
}
