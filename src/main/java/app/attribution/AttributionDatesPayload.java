/*
 * Builds a JSON object from a value and three dates, with each date written as a string by
 * Iso8601Dates.formatDate.
 */
package app.attribution;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class AttributionDatesPayload implements JsonSerializable {
    private final String value;
    private final Date clickDate;
    private final Date installBeginDate;
    private final Date clientDate;

    AttributionDatesPayload(String value, Date clickDate, Date installBeginDate, Date clientDate) {
        this.value = value;
        this.clickDate = clickDate;
        this.installBeginDate = installBeginDate;
        this.clientDate = clientDate;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null value leaves out the "value"
        // field.
        json.put("value", value);
        json.put("clickDate", Iso8601Dates.formatDate(clickDate));
        json.put("installBeginDate", Iso8601Dates.formatDate(installBeginDate));
        json.put("clientDate", Iso8601Dates.formatDate(clientDate));
        return json;
    }
}
