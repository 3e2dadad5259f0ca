/*
 * Keeps the current bundle's state in one private SharedPreferences file: path, hash, bundle
 * version, app version, test group and optional experiment. Each getter opens that file and
 * returns a fixed default for a missing key: null for strings, 0 for app version and test group,
 * -1 for version. save writes all keys through one editor and then announces the change by
 * broadcast.
 */
package bundle.loader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

class BundlePrefs {
    static int getAppVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        return prefs.getInt("app_version", 0);
    }

    static void save(Context context, int appVersion, String experiment, int testGroup, String currentPath, String currentHash, int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .putString("current_path", currentPath)
                .putString("current_hash", currentHash)
                .putInt("version", versionCode)
                .putInt("app_version", appVersion)
                .putInt("test_group", testGroup);
        // A null experiment removes the key, so getExperiment returns null rather than an older
        // value.
        if(experiment != null) {
            editor.putString("experiment", experiment);
        } else {
            editor.remove("experiment");
        }
        // apply updates memory at once and writes to disk in the background, so getters in this
        // process see the new values before the broadcast goes out; setPackage keeps the broadcast
        // inside this app.
        editor.apply();
        // Lets a running attribution client read the new bundle version.
        context.sendBroadcast(new Intent("info.applike.applikebundleloader.BUNDLE_UPDATED")
                .addCategory("info.applike.applikebundleloader.STATUS").setPackage(context.getPackageName()));
    }

    static String getCurrentHash(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        return prefs.getString("current_hash", null);
    }

    static String getCurrentPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        return prefs.getString("current_path", null);
    }

    static String getExperiment(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        return prefs.getString("experiment", null);
    }

    static int getTestGroup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        return prefs.getInt("test_group", 0);
    }

    static int getVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        // Defaults to -1, unlike the other ints, so an absent version differs from a stored 0.
        return prefs.getInt("version", -1);
    }
}
