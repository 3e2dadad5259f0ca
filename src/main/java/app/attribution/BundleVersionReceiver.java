/*
 * Keeps an int version read from the private preferences file under key "version", or -1 when the
 * key is absent. The value is read at construction and read again on every broadcast this receiver
 * gets, so getVersion reflects the last read.
 */
package app.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

class BundleVersionReceiver extends BroadcastReceiver implements VersionProvider {
    /**
     * Stays -1 until a stored version is found.
     */
    private int version = -1;

    BundleVersionReceiver(Context context) {
        loadVersion(context);
    }

    private void loadVersion(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE);
        version = prefs.getInt("version", -1);
    }

    void setTestMode(boolean enabled) {
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loadVersion(context);
    }
}
