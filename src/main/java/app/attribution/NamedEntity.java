/*
 * Reads an id and name pair from JSON. Both keys are required, and a missing one throws
 * JSONException.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

class NamedEntity {
    private final int id;
    private final String name;

    NamedEntity(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
    }

    int getId() {
        return id;
    }

    String getName() {
        return name;
    }

}
