/*
 * Parses a user: id must be a valid UUID string, otherwise UUID.fromString throws
 * IllegalArgumentException, and appInstallCount is a required integer.
 */
package app.attribution;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class User {
    private final UUID uuid;
    private final int appInstallCount;

    User(JSONObject json) throws JSONException {
        uuid = UUID.fromString(json.getString("id"));
        appInstallCount = json.getInt("appInstallCount");
    }

    int getAppInstallCount() {
        return appInstallCount;
    }

    UUID getUuid() {
        return uuid;
    }
}
