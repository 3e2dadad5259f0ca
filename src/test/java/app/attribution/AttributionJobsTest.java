/*
 * Runs AttributionTracker end to end against a local AttributionServer stub under Robolectric.
 * Each test points the SDK at the stub through the app.attribution.url system property, builds a
 * tracker with AttributionSdkBuilder, and reads back what the stub recorded in attributeRequests,
 * trackedEvents and its refused counter. The await helper turns the tracker's callback-based
 * observe into a blocking call with a 30 second limit, so a test can assert on resolved values or
 * caught errors in order. All tests share the Robolectric application context, so a result stored
 * by one tracker is seen by a second tracker built in the same test.
 */
package app.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AttributionServer;

@RunWith(RobolectricTestRunner.class)
public class AttributionJobsTest {
    /**
     * A fresh stub for each test keeps recorded requests from leaking from one test into the next.
     */
    private AttributionServer server;
    private Context context;
    // ActivityTracker holds its client weakly.
    private AttributionTracker tracker;

    /**
     * Two empty activities give the lifecycle test two distinct class names to look for in the
     * switch event.
     */
    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    /**
     * Setting the property sends every endpoint to the stub's address while each endpoint keeps
     * its own path.
     */
    @Before
    public void startServer() throws Exception {
        server = new AttributionServer();
        System.setProperty("app.attribution.url", server.url());
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Both properties are cleared because system properties outlive a test; install.referrer is
     * set by only one test but would otherwise reach the later ones.
     */
    @After
    public void stopServer() {
        System.clearProperty("app.attribution.url");
        System.clearProperty("install.referrer");
        server.stop();
    }

    /**
     * Completes a CompletableFuture from the callback registered through the tracker, then blocks
     * for up to 30 seconds; past that, get throws TimeoutException. A rejection arrives wrapped in
     * ExecutionException, and its cause is rethrown, so callers catch the error the tracker
     * reported rather than the wrapper.
     */
    static <V> V await(AttributionTracker tracker, Future<V> future) throws Exception {
        final CompletableFuture<V> result = new CompletableFuture<>();
        tracker.observe(future, new ResultCallback<V, Exception>() {
            @Override
            public void reject(Exception error) {
                result.completeExceptionally(error);
            }

            @Override
            public void resolve(V value) {
                result.complete(value);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Reads the names while holding the stub's list lock, since the stub adds requests from its
     * own thread while the lifecycle test is polling.
     */
    static List<String> eventNames(AttributionServer server) throws Exception {
        List<String> names = new ArrayList<>();
        synchronized (server.trackedEvents) {
            for (JSONObject request : server.trackedEvents) {
                names.add(request.getJSONObject("event").getString("name"));
            }
        }
        return names;
    }

    @Test
    public void buildAcceptsSandboxAndProdKeysOnly() {
        assertNotNull(new AttributionSdkBuilder(context, "sandbox-token").build());
        assertNotNull(new AttributionSdkBuilder(context, "prod-token").setSessionTracking(false).build());
        // Counting the receivers registered on the shadow application before the refused build
        // lets the test prove that a rejected key leaves no receiver behind.
        int receivers = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        try {
            // Only the sandbox- and prod- prefixes pass; any other prefix makes build throw
            // IllegalArgumentException.
            new AttributionSdkBuilder(context, "live-token").build();
            fail("a key without prefix must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(receivers, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void getAttributionAsksTheServerOnceAndStoresTheResult() throws Exception {
        // The referrer string is read from this property. It is sent unchanged, and its utm values
        // show up again in the stored result.
        System.setProperty("install.referrer", "utm_source=news&utm_medium=banner&utm_campaign=winter");
        AttributionTracker tracker = new AttributionSdkBuilder(context, "sandbox-token").build();
        SessionInfo info = await(tracker, tracker.getAttribution());

        assertEquals(1, server.attributeRequests.size());
        JSONObject request = server.attributeRequests.get(0);
        String advertiserId = request.getJSONObject("user").getString("advertiserId");
        assertEquals("phone", request.getJSONObject("device").getString("type"));
        assertTrue(request.getJSONObject("appVersion").has("major"));
        assertEquals("utm_source=news&utm_medium=banner&utm_campaign=winter",
                request.getJSONObject("referrer").getString("value"));

        // The session id is the name-based UUID of the advertiser id's UTF-8 bytes, so the same
        // advertiser id always gives the same session id.
        assertEquals(java.util.UUID.nameUUIDFromBytes(advertiserId.getBytes("UTF-8")), info.getSessionId());
        assertEquals(1, info.getAppVersion());
        assertEquals(1, info.getSessionCount());
        assertEquals("install_referrer", info.getType());
        // As these asserts show, utm_medium lands in the os name, utm_source in the platform name
        // and utm_campaign in the user agent. The device spec holds the advertiser id and the
        // package name.
        assertEquals("banner", info.getOs().getName());
        assertEquals("news", info.getPlatform().getName());
        assertEquals("winter", info.getUserAgent());
        assertEquals(advertiserId, info.getDeviceSpec().getModelName());
        assertEquals("app.attribution", info.getDeviceSpec().getManufacturer());

        // A second tracker in the same context reads the saved result: the stub still counts one
        // request, and the equal timestamp shows the stored value was returned rather than a fresh
        // answer.
        AttributionTracker second = new AttributionSdkBuilder(context, "sandbox-token").build();
        SessionInfo stored = await(second, second.getAttribution());
        assertEquals(1, server.attributeRequests.size());
        assertEquals(info.getSessionId(), stored.getSessionId());
        assertEquals(info.getTimestamp(), stored.getTimestamp());
    }

    @Test
    public void getAttributionRejectsARefusedToken() throws Exception {
        // The builder accepts the bare sandbox- prefix, so the empty token fails only at the
        // server, which answers 401.
        AttributionTracker tracker = new AttributionSdkBuilder(context, "sandbox-").build();
        try {
            await(tracker, tracker.getAttribution());
            fail("an empty token must be refused");
        } catch (RuntimeException expected) {
            assertEquals("Attribution post request failed: 401", expected.getMessage());
        }
        // Four refused posts reach the stub before the rejection arrives, so a 401 is retried
        // rather than rejected on the first answer. None of them is recorded as an attribute
        // request.
        assertEquals(4, server.refused.get());
        assertTrue(server.attributeRequests.isEmpty());
    }

    @Test
    public void trackEventSendsTheEventWithTheAttributedUser() throws Exception {
        AttributionTracker tracker = new AttributionSdkBuilder(context, "sandbox-token").build();
        // The constant key is looked up in the eventNames map to get the wire name. The two
        // dimensions, and the value with its unit, are set before build.
        UserEvent event = new EventNames(EventNames.eventNames.get("EVENT_PROGRESSION_LEVEL_FINISHED"), "world", "level3")
                .setValue(42, MetricUnit.SECONDS).build();

        // trackEvent resolves with the very event it was given. The later getAttribution returns
        // the session whose id went out as userId with that event.
        assertEquals(event, await(tracker, tracker.trackEvent(event)));
        SessionInfo info = await(tracker, tracker.getAttribution());

        JSONObject request = server.trackedEvents.get(0);
        JSONObject sent = request.getJSONObject("event");
        assertEquals("progression_level_finished", sent.getString("name"));
        assertEquals("world", sent.getString("dimension1"));
        assertEquals("level3", sent.getString("dimension2"));
        assertEquals(42.0, sent.getDouble("value"), 0);
        assertEquals("seconds", sent.getString("unit"));
        assertEquals(info.getSessionId().toString(), request.getJSONObject("user").getString("userId"));
        // In this fresh context, the event request carries a bundleVersion of -1.
        assertEquals(-1, request.getInt("bundleVersion"));
    }

    @Test
    public void trackEventRejectsWhenAttributionFailed() throws Exception {
        AttributionTracker tracker = new AttributionSdkBuilder(context, "sandbox-").build();
        try {
            // Here the message sits on the cause of the caught ExecutionException. await unwraps
            // only one level, and the rejection that trackEvent reports is itself an
            // ExecutionException around the attribution failure.
            await(tracker, tracker.trackEvent(new EventNames("session_app_open").build()));
            fail("an event without attribution must be rejected");
        } catch (ExecutionException expected) {
            assertEquals("Attribution post request failed: 401", expected.getCause().getMessage());
        }
        // When attribution fails, no event request reaches the stub.
        assertTrue(server.trackedEvents.isEmpty());
    }

    @Test
    public void activityLifecycleGivesSessionEvents() throws Exception {
        // Only build is called, with no setSessionTracking, and the lifecycle events below still
        // arrive.
        tracker = new AttributionSdkBuilder(context, "sandbox-token").build();
        // setup drives each activity to resumed. Pausing the first, then starting and pausing the
        // second, yields start, switch, end and duration events.
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
        first.pause();
        Robolectric.buildActivity(SecondActivity.class).setup().pause();

        // Events are posted from other threads, so the loop polls for up to 20 seconds until four
        // names arrive. The duration check below needs at least 3000 milliseconds, so a short
        // fixed sleep would not do.
        long deadline = System.currentTimeMillis() + 20000;
        while (eventNames(server).size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Events are keyed by name, so a repeated name keeps only its last request. The set check
        // then demands exactly these four names.
        Map<String, JSONObject> events = new HashMap<>();
        for (JSONObject request : server.trackedEvents) {
            events.put(request.getJSONObject("event").getString("name"), request.getJSONObject("event"));
        }
        assertEquals(Set.of("session_tracking_start", "session_tracking_switch", "session_tracking_end",
                "session_tracking_duration"), events.keySet());
        // The switch event carries the previous activity class in dimension2 and the next one in
        // dimension3.
        assertEquals(FirstActivity.class.getName(), events.get("session_tracking_switch").getString("dimension2"));
        assertEquals(SecondActivity.class.getName(), events.get("session_tracking_switch").getString("dimension3"));
        assertEquals("milliseconds", events.get("session_tracking_duration").getString("unit"));
        assertTrue(events.get("session_tracking_duration").getDouble("value") >= 3000);
    }
}
