/*
 * Parses one attribution record from a JSON object into final fields. id, type, channel, network
 * and attributedAt are required: a missing or wrongly typed value throws JSONException, or
 * ParseException for the date. The three sub identifiers are optional.
 */
package app.attribution;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class Attribution {
    private final int id;
    private final String type;
    private final NamedEntity channel;
    private final NamedEntity network;
    private final String subId;
    private final String subAppId;
    private final String adSetId;
    private final Date attributedAt;

    Attribution(JSONObject json) throws ParseException, JSONException {
        id = json.getInt("id");
        type = json.getString("type");
        channel = new NamedEntity(json.getJSONObject("channel"));
        network = new NamedEntity(json.getJSONObject("network"));

        subId = readOptionalString("subId", json);
        subAppId = readOptionalString("subAppId", json);
        adSetId = readOptionalString("adSetId", json);

        // attributedAt must be a date string that Iso8601Dates can parse, otherwise construction
        // fails with ParseException.
        attributedAt = Iso8601Dates.parseDate(json.getString("attributedAt"));
    }

    private static String readOptionalString(String key, JSONObject json) throws JSONException {
        // A key that is absent or holds JSON null yields a Java null and is not read through
        // getString.
        if (!json.has(key) || json.get(key) == JSONObject.NULL)
            return null;
        return json.getString(key);
    }

    String getAdSetId() {
        return adSetId;
    }

    Date getAttributedAt() {
        return attributedAt;
    }

    NamedEntity getChannel() {
        return channel;
    }

    int getId() {
        return id;
    }

    NamedEntity getNetwork() {
        return network;
    }

    String getSubAppId() {
        return subAppId;
    }

    String getSubId() {
        return subId;
    }

    String getType() {
        return type;
    }
}
