/*
 * Checks end to end that a bundle version saved through BundlePrefs shows up in the next event the
 * tracker sends. A local AttributionServer is reached through the app.attribution.url property,
 * which is set before the tracker is built and cleared after each test. The test saves version 7,
 * runs the main looper's queued tasks, tracks one event and polls the server.
 */
package bundle.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.attribution.AttributionSdkBuilder;
import app.attribution.AttributionTracker;
import app.attribution.EventNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class BundleVersionBroadcastTest {
    private AttributionServer server;

    @Before
    public void startServer() throws Exception {
        server = new AttributionServer();
        System.setProperty("app.attribution.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("app.attribution.url");
        server.stop();
    }

    @Test
    public void savedBundleVersionReachesTheNextEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AttributionTracker tracker = new AttributionSdkBuilder(context, "sandbox-token").setSessionTracking(false).build();

        BundlePrefs.save(context, 1, "exp", 2, "/bundles/7", "hash7", 7);
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackEvent(new EventNames("session_loading_finished").build());

        long deadline = System.currentTimeMillis() + 20000;
        // The server records events on its own handler thread, so the test polls for up to 20
        // seconds.
        while (server.trackedEvents.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(!server.trackedEvents.isEmpty());
        assertEquals(7, server.trackedEvents.get(0).getInt("bundleVersion"));
    }
}
