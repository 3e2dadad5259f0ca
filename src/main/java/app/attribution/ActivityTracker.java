package app.attribution;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Derives sessions from queued lifecycle entries on its own thread. A resumed entry starts or
 * switches a session. A paused entry for the current activity waits up to 3 s for the next entry.
 */
class ActivityTracker implements Runnable {
    private static class QueuedActivity {
        private final Activity activity;
        private final boolean resumed;

        private QueuedActivity(Activity activity, boolean resumed) {
            this.activity = activity;
            this.resumed = resumed;
        }
    }

    private static class Session {
        private final UUID sessionId = UUID.randomUUID();
        private final long startTime = System.currentTimeMillis();
        private Activity activity;

        private Session(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Held weakly so this tracker does not keep the client alive. Once the client is collected,
     * events are dropped.
     */
    private final WeakReference<AttributionTracker> trackerRef;
    private Thread thread;

    private final BlockingQueue<QueuedActivity> queue;
    private Session session = null;

    ActivityTracker(AttributionTracker tracker) {
        this.trackerRef = new WeakReference<>(tracker);
        // One thread per tracker, started at construction. Its loop ends only on interrupt.
        this.thread = new Thread(this);
        this.queue = new LinkedBlockingDeque<>();
        this.thread.start();
    }

    /**
     * Emits the end event, then the duration in milliseconds. For example, a start at 1000 and an
     * end at 61000 give 60000. A call with no session does nothing.
     */
    private void endSession() {
        if (session == null)
            return;

        String sessionId = session.sessionId.toString();
        dispatchEvent(new EventNames("session_tracking_end", sessionId).build());

        EventNames durationEvent = new EventNames("session_tracking_duration", sessionId);
        durationEvent.setValue(System.currentTimeMillis() - session.startTime);
        dispatchEvent(durationEvent.build());

        session = null;
    }

    private void dispatchEvent(UserEvent event) {
        AttributionTracker tracker = trackerRef.get();
        if (tracker != null) {
            tracker.trackEvent(event);
        }
    }

    /**
     * A repeated resume of the same activity instance does nothing; activities are compared by
     * identity.
     */
    private synchronized void trackActivity(Activity activity) {
        if (session == null) {
            startSession(activity);
        } else if (session.activity != activity) {
            // switch in session
            String sessionId = session.sessionId.toString();
            dispatchEvent(new EventNames(
                "session_tracking_switch",
                sessionId,
                session.activity.getClass().getName(),
                activity.getClass().getName()
            ).build());
            session.activity = activity;
        }
    }

    /**
     * Handles a queued entry that is not a resumed activity.
     * If the activity is still the one of the current session, waits up to three seconds for the
     * next queued entry: a resumed activity switches the session to it, anything else ends the session.
     */
    private void processQueuedActivity(Activity activity) throws InterruptedException {
        // The lock is released before the wait below, so it is not held for up to 3 s.
        synchronized (this) {
            // Only act for the activity of the current session
            if (session == null || session.activity != activity)
                return;
        }
        // Wait for the next queued entry, or time out
        QueuedActivity record = this.queue.poll(3, TimeUnit.SECONDS);
        // Acquire lock when modifying state again
        synchronized (this) {
            // The session may have changed while waiting
            if (session == null || session.activity != activity)
                return;

            // The entry polled here is consumed and never reaches run(). A paused entry for any
            // activity ends the session and gets no further handling.
            if (record != null && record.resumed) {
                // Switch in session
                String sessionId = session.sessionId.toString();
                dispatchEvent(new EventNames(
                    "session_tracking_switch",
                    sessionId, session.activity.getClass().getName(),
                    record.activity.getClass().getName()
                ).build());
                session.activity = record.activity;
            } else {
                // End session
                endSession();
            }
        }
    }

    private void startSession(Activity activity) {
        this.session = new Session(activity);
        dispatchEvent(new EventNames(
            "session_tracking_start",
            session.sessionId.toString(),
            activity.getClass().getName()
        ).build());
    }

    /**
     * offer on the unbounded queue never blocks the lifecycle callback's thread.
     */
    void queueActivityPaused(Activity activity) {
        this.queue.offer(new QueuedActivity(activity, false));
    }

    void queueActivityResumed(Activity activity) {
        this.queue.offer(new QueuedActivity(activity, true));
    }

    /**
     * An InterruptedException ends the loop and the thread; queued entries are then never
     * processed.
     */
    @Override
    public void run() {
        try {
            while (true) {
                QueuedActivity activity = this.queue.take();
                if (activity.resumed) {
                    this.trackActivity(activity.activity);
                } else {
                    this.processQueuedActivity(activity.activity);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

}
