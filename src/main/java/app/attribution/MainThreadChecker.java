/*
 * Records the main looper thread's id once, -1 meaning not yet recorded, and tests whether the
 * calling thread has that id.
 */
package app.attribution;

import android.os.Looper;

class MainThreadChecker {
    private static volatile long lastMainThreadId = -1;

    static void recordMainThread() {
        if (lastMainThreadId == -1) {
            lastMainThreadId = Looper.getMainLooper().getThread().getId();
        }
    }

    static boolean isMainThread() {
        recordMainThread();

        return Thread.currentThread().getId() == lastMainThreadId;
    }
}
