/*
 * Wraps two SharedPreferences files. It reads the bundle loader's saved version, and it writes and
 * reads back an attribution result field by field in its own file. save and loadSessionInfo share
 * the key names, so a key renamed in one must be renamed in the other.
 */
package app.attribution;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

/**
 * Reads the bundle version that the bundle loader stores, and keeps the last attribution result
 * in the SDK's own private preferences so that later clients need no request.
 */
class BundleStore {
    private static final String PREFS = "applike-attribution";

    /**
     * The bundle version saved by the bundle loader, or versionCode when none is saved.
     */
    static long currentVersion(Context context, long versionCode) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        // getInt is used, so the saved value is an int widened to long, and the -1 default can't
        // be reached since the key is present. Example: a saved 3 gives 3; nothing saved with
        // versionCode 12 gives 12.
        return prefs.contains("version") ? prefs.getInt("version", -1) : versionCode;
    }

    static void save(Context context, SessionInfo info) {
        SessionInfo.DeviceSpec spec = info.getDeviceSpec();
        // Nested parts are flattened: the OS and the platform each become a name and a code.
        // has_device records whether a device spec existed, so that load can rebuild a null spec.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("session_id", info.getSessionId().toString())
                .putInt("session_count", info.getSessionCount())
                .putString("type", info.getType())
                .putString("os_name", info.getOs().getName())
                .putInt("os_code", info.getOs().getVersionCode())
                .putString("platform_name", info.getPlatform().getName())
                .putInt("platform_code", info.getPlatform().getVersionCode())
                .putString("user_agent", info.getUserAgent())
                .putString("app_id", info.getAppId())
                .putString("locale", info.getLocale())
                .putBoolean("has_device", spec != null)
                .putString("device_model", spec == null ? null : spec.getModelName())
                .putString("device_manufacturer", spec == null ? null : spec.getManufacturer())
                .putLong("timestamp", info.getTimestamp().getTime())
                .putInt("app_version", info.getAppVersion());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this sees the new values.
        editor.apply();
    }

    /**
     * Returns null when nothing was saved. Saved data of the wrong form throws.
     */
    static SessionInfo loadSessionInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String sessionId = prefs.getString("session_id", null);
        // A missing session_id marks the store as empty.
        if (sessionId == null) {
            return null;
        }
        SessionInfo.DeviceSpec spec = prefs.getBoolean("has_device", false)
                ? new AttributionResult.Campaign(prefs.getString("device_model", null), prefs.getString("device_manufacturer", null))
                : null;
        // Missing numbers read as 0 and missing strings as null. UUID.fromString throws on a
        // malformed id, and a key saved with another type makes its getter throw
        // ClassCastException.
        return new AttributionResult(
                UUID.fromString(sessionId),
                prefs.getInt("session_count", 0),
                prefs.getString("type", null),
                new AttributionResult.Network(prefs.getInt("os_code", 0), prefs.getString("os_name", null)),
                new AttributionResult.Network(prefs.getInt("platform_code", 0), prefs.getString("platform_name", null)),
                prefs.getString("user_agent", null),
                prefs.getString("app_id", null),
                prefs.getString("locale", null),
                spec,
                new Date(prefs.getLong("timestamp", 0)),
                prefs.getInt("app_version", 0));
    }
}
