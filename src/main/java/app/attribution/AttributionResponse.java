/*
 * Parses an attribution response body. The user and attribution objects are required, and their
 * parse errors propagate to the caller. The recruiter is optional.
 */
package app.attribution;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class AttributionResponse {
    private final User user;
    private final Attribution attribution;
    private final Recruiter recruiter;

    AttributionResponse(JSONObject json) throws ParseException, JSONException {
        user = new User(json.getJSONObject("user"));
        attribution = new Attribution(json.getJSONObject("attribution"));

        // A recruiter that is absent or JSON null leaves the field null, so callers of
        // getRecruiter must check for null.
        if (json.has("recruiter") && json.get("recruiter") != JSONObject.NULL) {
            recruiter = new Recruiter(json.getJSONObject("recruiter"));
        } else {
            recruiter = null;
        }
    }

    Attribution getAttribution() {
        return attribution;
    }

    Recruiter getRecruiter() {
        return recruiter;
    }

    User getUser() {
        return user;
    }
}
