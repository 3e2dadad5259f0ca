/*
 * A Logger that writes every level to Android logcat under one fixed tag. The error level also
 * logs the exception's stack trace.
 */
package app.attribution;

import android.util.Log;

class LogcatLogger implements Logger {
    @Override
    public void debug(String message) {
        Log.d("AlAttLib", message);
    }
    @Override
    public void error(String message, Exception e) {
        Log.e("AlAttLib", message, e);
    }
    @Override
    public void info(String message) {
        Log.i("AlAttLib", message);
    }
    @Override
    public void warn(String message) {
        Log.w("AlAttLib", message);
    }
}
