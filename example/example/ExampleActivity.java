/*
 * Starts the attribution tracker and the bundle loader from onCreate and logs each answer. Three
 * tracker futures go through report, which registers a callback with tracker.observe. The bundle
 * load reports through an anonymous BundleCallback. Each success or failure callback, except
 * BundleCallback.onError, counts down the shared answers latch, so a waiting caller can tell when
 * all four have answered.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.attribution.AttributionSdkBuilder;
import app.attribution.AttributionTracker;
import app.attribution.EventNames;
import app.attribution.MetricUnit;
import app.attribution.ResultCallback;
import app.attribution.SessionInfo;
import bundle.loader.BundleLoader;
import bundle.loader.BundleOptions;
import bundle.loader.Environment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * The host app's part: builds the tracker, asks for the attribution, tracks two events and loads
 * the content bundle, logging what each call gives back.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "ExampleApp";

    /** Counted down once for the attribution, each event and the bundle. */
    final CountDownLatch answers = new CountDownLatch(4);
    private AttributionTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tracker must be assigned before the report calls below, because report reads this field
        // to register each callback.
        tracker = new AttributionSdkBuilder(this, "sandbox-example-token").build();

        report("getAttribution", tracker.getAttribution());
        report("trackEvent app open", tracker.trackEvent(
                new EventNames(EventNames.eventNames.get("EVENT_SESSION_APP_OPEN")).build()));
        report("trackEvent level finished", tracker.trackEvent(
                new EventNames(EventNames.eventNames.get("EVENT_PROGRESSION_LEVEL_FINISHED"), "world1", "level3")
                        .setValue(95, MetricUnit.SECONDS).build()));

        // Set before start, so the progress lines passed to onProgress carry TAG.
        BundleLoader.setLogTag(TAG);
        BundleLoader.start(this, BundleLoader.SourceType.ZIP, new BundleOptions(Environment.SANDBOX, null),
                new BundleLoader.BundleCallback() {
                    @Override
                    public void onError(Exception e) {
                        // onError does not count down, because a failed load still ends in
                        // onResult with a fallback bundle or in onDone, and both of those count.
                        Log.w(TAG, "BundleLoader error", e);
                    }

                    @Override
                    public void onProgress(String tag, String message) {
                        Log.d(tag, message);
                    }

                    @Override
                    public void onDone() {
                        Log.w(TAG, "BundleLoader gave no bundle");
                        answers.countDown();
                    }

                    @Override
                    public void onResult(BundleLoader.LoadResult result) {
                        Log.i(TAG, "BundleLoader gave bundle " + result.getPath() + " version " + result.getVersion());
                        answers.countDown();
                    }
                });
    }

    /**
     * Generic over the future's value type, so one callback shape serves both the attribution
     * future and the event futures; call only labels the log line.
     */
    private <V> void report(final String call, Future<V> future) {
        tracker.observe(future, new ResultCallback<V, Exception>() {
            @Override
            public void reject(Exception error) {
                Log.e(TAG, call + " failed", error);
                answers.countDown();
            }

            @Override
            public void resolve(V value) {
                // SessionInfo values are spelled out by describe; any other value is logged by its
                // own toString.
                Log.i(TAG, call + " gave " + (value instanceof SessionInfo ? describe((SessionInfo) value) : value));
                answers.countDown();
            }
        });
    }

    /**
     * getDeviceSpec may be null, in which case the last part of the text is left out.
     */
    private static String describe(SessionInfo info) {
        return "user " + info.getSessionId() + ", installs " + info.getAppVersion()
                + ", attribution " + info.getSessionCount() + " (" + info.getType() + ")"
                + ", channel " + info.getOs().getName() + ", network " + info.getPlatform().getName()
                + ", subId " + info.getUserAgent() + ", attributed at " + info.getTimestamp()
                + (info.getDeviceSpec() == null ? "" : ", recruited by " + info.getDeviceSpec().getManufacturer());
    }
}
