/*
 * Common contract for payload classes that serialize themselves to JSON.
 */
package app.attribution;

import org.json.JSONException;
import org.json.JSONObject;

interface JsonSerializable {
    JSONObject toJson() throws JSONException;
}
