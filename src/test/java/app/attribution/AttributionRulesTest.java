/*
 * Checks rules of the attribution package that need no server: event name checks and value
 * defaults, the retry and once-only callback wrappers, ISO 8601 dates, version packing, endpoint
 * URLs per environment, the tablet check, and the preference-backed store of attribution results.
 * Two helper classes drive the callback tests. CountingTask fails or succeeds on a chosen attempt
 * and records how often it ran. Recorder turns each outcome into a string, so a whole sequence
 * compares in one assert.
 */
package app.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AttributionRulesTest {

    @Test
    public void eventNamesAndValues() {
        try {
            // An empty name is refused outright with IllegalArgumentException.
            new EventNames("");
            fail("an empty name must throw");
        } catch (IllegalArgumentException expected) {
        }

        // Clearing the shadow log first means the search below sees only what this build logged.
        ShadowLog.clear();
        // A name that fails the check still builds; the problem is logged under the AlAttLib tag,
        // with the name in the message. Without setValue the event has value 1.0 and unit event.
        UserEvent odd = new EventNames("Level-Up").build();
        assertEquals("[PublishableUserEvent Level-Up, value = 1.0 event]", odd.toString());
        assertTrue(ShadowLog.getLogsForTag("AlAttLib").stream()
                .anyMatch(log -> log.throwable.getMessage().contains("Invalid event name") && log.throwable.getMessage().contains("Level-Up")));

        // A value set without a unit defaults to milliseconds, and unused dimensions are left out
        // of the text.
        assertEquals("[PublishableUserEvent ad_card_clicked, dimension1 = home, value = 250.0 milliseconds]",
                new EventNames("ad_card_clicked", "home").setValue(250).build().toString());
        // Empty trailing dimensions make an event equal to one built with fewer dimensions.
        assertEquals(new EventNames("ad_card_clicked", "home", "", "").setValue(3, MetricUnit.COUNT).build(),
                new EventNames("ad_card_clicked", "home").setValue(3, MetricUnit.COUNT).build());
    }

    /**
     * Fails every call except the one whose 1-based number equals succeedOn. With succeedOn 0 no
     * call matches, so it always rejects, and each rejection names its attempt number.
     */
    private static class CountingTask implements ResolvableTask<String, Exception> {
        final List<Integer> attempts = new ArrayList<>();
        final int succeedOn;

        CountingTask(int succeedOn) {
            this.succeedOn = succeedOn;
        }

        @Override
        public void execute(ResultCallback<String, Exception> callback) {
            // Recording before the check makes the list size equal the current attempt's number.
            attempts.add(attempts.size() + 1);
            if (attempts.size() == succeedOn) {
                callback.resolve("done");
            } else {
                callback.reject(new RuntimeException("attempt " + attempts.size()));
            }
        }
    }

    /**
     * Records outcomes in call order as "reject <message>" or "resolve <value>".
     */
    private static class Recorder implements ResultCallback<String, Exception> {
        final List<String> outcomes = new ArrayList<>();

        @Override
        public void reject(Exception error) {
            outcomes.add("reject " + error.getMessage());
        }

        @Override
        public void resolve(String value) {
            outcomes.add("resolve " + value);
        }
    }

    @Test
    public void retryingTaskMakesRetriesPlusOneAttempts() {
        CountingTask failing = new CountingTask(0);
        Recorder recorder = new Recorder();
        // Three retries allow four attempts. Attempts 1 to 3 fail silently, and only the last
        // rejection, from attempt 4, reaches the callback.
        new RetryingTask<>(failing, 3).execute(recorder);
        assertEquals(4, failing.attempts.size());
        assertEquals(List.of("reject attempt 4"), recorder.outcomes);

        CountingTask second = new CountingTask(2);
        recorder = new Recorder();
        // Attempt 1 fails and attempt 2 resolves, so retrying stops there and the two remaining
        // retries are never used.
        new RetryingTask<>(second, 3).execute(recorder);
        assertEquals(2, second.attempts.size());
        assertEquals(List.of("resolve done"), recorder.outcomes);
    }

    @Test
    public void onceResultCallbackForwardsOnlyTheFirstOutcome() {
        Recorder recorder = new Recorder();
        OnceResultCallback<String, Exception> once = new OnceResultCallback<>(recorder);
        // After the first reject, both the resolve and the second reject are dropped.
        once.reject(new RuntimeException("first"));
        once.resolve("late");
        once.reject(new RuntimeException("again"));
        assertEquals(List.of("reject first"), recorder.outcomes);
    }

    @Test
    public void iso8601DatesRoundTripAndRejects() throws ParseException {
        Date date = Iso8601Dates.parseDate("2026-12-16T23:10:05Z");
        // The trailing Z marks UTC, so parsing yields this epoch time in milliseconds, and
        // formatting writes the same text back.
        assertEquals(1797462605000L, date.getTime());
        assertEquals("2026-12-16T23:10:05Z", Iso8601Dates.formatDate(date));
        // A date with no time, and a day-first dotted form, both throw ParseException.
        for (String bad : new String[]{"2026-12-16", "16.12.2026 23:10"}) {
            try {
                Iso8601Dates.parseDate(bad);
                fail(bad + " must be refused");
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void packedVersionKeepsMajorAndMinorApart() {
        assertEquals(2, TrackerBase.defaultVersion().major());
        assertEquals(23, TrackerBase.defaultVersion().minor());
        // Major sits in the upper 32 bits and minor in the lower: (3 << 32) | 7 is 12884901895,
        // which splits back into 3 and 7.
        PackedVersion packed = new PackedVersion((3L << 32) | 7);
        assertEquals(3, packed.major());
        assertEquals(7, packed.minor());
        // A minor of -1 stays -1 and leaves the major at 5, so a negative minor does not spill
        // into the upper half.
        PackedVersion negativeMinor = new PackedVersion(5, -1);
        assertEquals(5, negativeMinor.major());
        assertEquals(-1, negativeMinor.minor());
    }

    @Test
    public void environmentEndpoints() {
        assertEquals("https://attribution.attrib-staging.example/v0/attribute",
                Environment.SANDBOX.getUrl(Environment.Endpoint.ATTRIBUTION));
        assertEquals("https://user-events.attrib-live.example/v0/track",
                Environment.PRODUCTION.getUrl(Environment.Endpoint.TRACK_EVENT));
        // getDomain gives the host alone, without scheme or path.
        assertEquals("user-events.attrib-live.example", Environment.PRODUCTION.getDomain(Environment.Endpoint.TRACK_EVENT));
        // The override replaces the base for any environment, SANDBOX here, and keeps the endpoint
        // path. It is cleared in finally so other tests get the built-in hosts.
        System.setProperty("app.attribution.url", "http://127.0.0.1:8123");
        try {
            assertEquals("http://127.0.0.1:8123/v0/track", Environment.SANDBOX.getUrl(Environment.Endpoint.TRACK_EVENT));
        } finally {
            System.clearProperty("app.attribution.url");
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deviceTypeFollowsTheTabletResource() {
        assertEquals(DeviceType.TABLET, DeviceInfoProvider.getInstance().getDeviceType(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void bundleStoreRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing saved, loading gives null. currentVersion returns the passed default, 41,
        // until a version int sits in the loader preferences.
        assertNull(BundleStore.loadSessionInfo(context));
        assertEquals(41L, BundleStore.currentVersion(context, 41L));
        context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE).edit().putInt("version", 6).commit();
        assertEquals(6L, BundleStore.currentVersion(context, 41L));

        UUID user = UUID.randomUUID();
        Date at = new Date(1797462605000L);
        // The arguments map, in order, to session id, session count, type, os network, platform
        // network, user agent, app id, locale, campaign, timestamp and app version, as the loads
        // below confirm. The null fields come back as null.
        BundleStore.save(context, new AttributionResult(user, 9, "organic",
                new AttributionResult.Network(3, "banner"), new AttributionResult.Network(4, "news"),
                "winter", null, "term", null, at, 2));
        SessionInfo loaded = BundleStore.loadSessionInfo(context);
        assertEquals(user, loaded.getSessionId());
        assertEquals(9, loaded.getSessionCount());
        assertEquals("organic", loaded.getType());
        assertEquals("banner", loaded.getOs().getName());
        assertEquals(3, loaded.getOs().getVersionCode());
        assertEquals(4, loaded.getPlatform().getVersionCode());
        assertEquals("winter", loaded.getUserAgent());
        assertNull(loaded.getAppId());
        assertEquals("term", loaded.getLocale());
        assertNull(loaded.getDeviceSpec());
        assertEquals(at, loaded.getTimestamp());
        assertEquals(2, loaded.getAppVersion());

        // Saving again replaces the stored result. A campaign fills the device spec with its two
        // strings, while a null campaign gives a null device spec.
        BundleStore.save(context, new AttributionResult(user, 1, "referral", loaded.getOs(), loaded.getPlatform(),
                null, null, null, new AttributionResult.Campaign("adv", "client"), at, 1));
        assertEquals("adv", BundleStore.loadSessionInfo(context).getDeviceSpec().getModelName());
        assertEquals("client", BundleStore.loadSessionInfo(context).getDeviceSpec().getManufacturer());

        // A stored session id that cannot be read makes loading throw IllegalArgumentException
        // instead of returning partial data.
        context.getSharedPreferences("applike-attribution", Context.MODE_PRIVATE).edit().putString("session_id", "garbled").commit();
        try {
            BundleStore.loadSessionInfo(context);
            fail("unreadable saved data must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
