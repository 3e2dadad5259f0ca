/*
 * Runs ExampleActivity under Robolectric against local attribution and bundle servers, waits for
 * all its answers, then pauses it and prints the session_tracking events that the attribution
 * server recorded. The server URLs and the install referrer reach the code under test through
 * system properties, so they are set before the activity is built. Both servers are stopped in
 * finally, whether the run succeeds or throws.
 */
package example;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AttributionServer;
import stubs.BundleServer;

/**
 * Runs the example app under Robolectric against both stand-in servers, then prints what the
 * attribution stand-in received from the session tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Routes Robolectric's Log output to stdout, so the activity's log lines appear in the
        // run's output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The device installed the app an hour ago; the referrer stand-in reports that time.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 3600000;

        // The bundle server holds the packaged bundle as version 1 and a newer one as version 2.
        File bundles = Files.createTempDirectory("bundles").toFile();
        try (InputStream packaged = context.getAssets().open("bundle.dat")) {
            Files.copy(packaged, new File(bundles, "1.zip").toPath());
        }
        // Closing the zip stream at the end of the try writes the zip's central directory, so
        // 2.zip is complete before the bundle server can read it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bundles, "2.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>Bundle version 2</body></html>\n".getBytes(StandardCharsets.UTF_8));
        }

        AttributionServer attribution = new AttributionServer();
        BundleServer bundle = new BundleServer(bundles);
        System.setProperty("app.attribution.url", attribution.url());
        System.setProperty("bundle.loader.url", bundle.url());
        System.setProperty("install.referrer", "utm_source=example_network&utm_medium=example_channel&utm_campaign=launch");
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            // await returns false when the 60 s pass with the count still above zero. Without this
            // check the run would go on to the session part with answers missing.
            if (!controller.get().answers.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The example got no answer in time");
            }
            // Leaving the activity ends the session after 3 s without another one.
            controller.pause();
            // Polls every 100 ms for at most 20 s until three session events have arrived. If
            // fewer arrive, the loop just ends and prints what came.
            long deadline = System.currentTimeMillis() + 20000;
            while (sessionEvents(attribution).size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            for (String event : sessionEvents(attribution)) {
                System.out.println("Session event received by the stand-in: " + event);
            }
        } finally {
            attribution.stop();
            bundle.stop();
        }
    }

    /**
     * Copies the matching events out of the server's list while holding the list's lock, so adds
     * made under the same lock can't interleave with the loop. A request without an event object,
     * or an event without a name, throws JSONException.
     */
    private static List<String> sessionEvents(AttributionServer server) throws Exception {
        List<String> events = new ArrayList<>();
        synchronized (server.trackedEvents) {
            for (JSONObject request : server.trackedEvents) {
                JSONObject event = request.getJSONObject("event");
                if (event.getString("name").startsWith("session_tracking")) {
                    events.add(event.toString());
                }
            }
        }
        return events;
    }
}
