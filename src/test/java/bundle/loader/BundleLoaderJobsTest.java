/*
 * Drives BundleLoader against a BundleServer stub that serves bundle files from a temporary
 * folder, reached through the bundle.loader.url system property. Each test reads the packaged
 * bundle.dat asset and its SHA-256, because loaded bundles end up in the app files directory under
 * that hash. load is called directly and returns its result, while start runs in the background
 * and reports through a Recorder whose latch opens on either a result or done. Tests then check
 * paths, versions, stored preferences, progress lines and reported errors, and the failure cases
 * expect a fall back to the packaged bundle rather than no result.
 */
package bundle.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BundleServer;

@RunWith(RobolectricTestRunner.class)
public class BundleLoaderJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private BundleServer server;
    private byte[] packaged;
    private String packagedHash;

    /**
     * Callbacks arrive on the loader's thread, so the lists are synchronized and the result is
     * volatile. The latch opens on the first onResult or onDone, while errors are only collected,
     * so a test sees them alongside the fallback result.
     */
    static class Recorder implements BundleLoader.BundleCallback {
        final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
        final CountDownLatch finished = new CountDownLatch(1);
        volatile BundleLoader.LoadResult result;

        @Override
        public void onError(Exception e) {
            errors.add(e);
        }

        @Override
        public void onProgress(String tag, String message) {
            progress.add(tag + ": " + message);
        }

        @Override
        public void onDone() {
            finished.countDown();
        }

        @Override
        public void onResult(BundleLoader.LoadResult result) {
            this.result = result;
            finished.countDown();
        }

        /**
         * Holds the list's lock while iterating, as a synchronized list requires, since the loader
         * may still be adding lines.
         */
        boolean logged(String text) {
            synchronized (progress) {
                for (String line : progress) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        try (InputStream input = context.getAssets().open("bundle.dat")) {
            packaged = input.readAllBytes();
        }
        // The packaged bundle's hash names the file or folder it is stored under in the files
        // directory.
        packagedHash = BundleServer.sha256(packaged);
        server = new BundleServer(folder.getRoot());
        System.setProperty("bundle.loader.url", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("bundle.loader.url");
        // Resets the tag set by the log tag test, so the default AlBlLib prefix applies again.
        BundleLoader.setLogTag(null);
        server.stop();
    }

    /**
     * Builds a one-entry zip in memory. Closing the stream before toByteArray writes the central
     * directory, without which the archive cannot be read.
     */
    static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * The stub serves whatever files sit in the temporary root, so writing a file here makes it
     * available.
     */
    private void serve(String name, byte[] data) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), data);
    }

    /**
     * Fails if neither onResult nor onDone fires within 30 seconds. The result stays null if only
     * onDone fired.
     */
    private Recorder start(BundleLoader.SourceType type) throws InterruptedException {
        Recorder recorder = new Recorder();
        BundleLoader.start(context, type, new BundleOptions(Environment.SANDBOX, "test-ad-id"), recorder);
        assertTrue(recorder.finished.await(30, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void loadExtractsThePackagedBundleOrReusesTheStoredOne() throws IOException {
        Recorder recorder = new Recorder();
        // FILE copies the packaged asset unchanged to filesDir/<hash>, with version 1.
        BundleLoader.LoadResult file = BundleLoader.load(context, BundleLoader.SourceType.FILE, recorder);
        assertEquals(new File(context.getFilesDir(), packagedHash).getAbsolutePath(), file.getPath());
        assertEquals(1, file.getVersion());
        assertArrayEquals(packaged, Files.readAllBytes(new File(file.getPath()).toPath()));
        // Deleting the file frees that path, which the ZIP load then uses as the directory it
        // extracts into.
        assertTrue(new File(file.getPath()).delete());

        BundleLoader.LoadResult zip = BundleLoader.load(context, BundleLoader.SourceType.ZIP, recorder);
        assertEquals(file.getPath(), zip.getPath());
        assertTrue(new File(zip.getPath(), "index.html").isFile());
        assertTrue(new File(zip.getPath(), "data/levels.json").isFile());

        File stored = new File(context.getFilesDir(), "stored");
        assertTrue(stored.mkdir());
        int appVersion = OfflineBundleReader.getClientVersion(context);
        // A bundle saved for the current client version is returned as it is, with its saved
        // version 5.
        BundlePrefs.save(context, appVersion, "exp", 3, stored.getAbsolutePath(), "stored", 5);
        BundleLoader.LoadResult reused = BundleLoader.load(context, BundleLoader.SourceType.ZIP, recorder);
        assertEquals(stored.getAbsolutePath(), reused.getPath());
        assertEquals(5, reused.getVersion());

        // Saving under a different client version makes the stored entry stale. Its folder is
        // deleted, and the packaged zip is extracted again with version 1.
        BundlePrefs.save(context, appVersion + 1, "exp", 3, stored.getAbsolutePath(), "stored", 5);
        BundleLoader.LoadResult replaced = BundleLoader.load(context, BundleLoader.SourceType.ZIP, recorder);
        assertFalse(stored.exists());
        assertEquals(zip.getPath(), replaced.getPath());
        assertEquals(1, replaced.getVersion());
    }

    @Test
    public void startFetchesAndSavesTheNewestFileBundle() throws Exception {
        // With 1.zip and 2.zip both served, the newer one wins: the result is version 2, stored
        // under its own hash, and the preferences now point at it with 2.zip as the experiment.
        serve("1.zip", packaged);
        byte[] newer = zip("index.html", "version 2");
        serve("2.zip", newer);

        Recorder recorder = start(BundleLoader.SourceType.FILE);
        String path = new File(context.getFilesDir(), BundleServer.sha256(newer)).getAbsolutePath();
        assertEquals(path, recorder.result.getPath());
        assertEquals(2, recorder.result.getVersion());
        assertArrayEquals(newer, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, BundlePrefs.getCurrentPath(context));
        assertEquals("2.zip", BundlePrefs.getExperiment(context));
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void startPatchesThePackagedZipWithADelta() throws Exception {
        serve("1.zip", packaged);
        // For ZIP, the progress log shows a delta being downloaded, and the patched folder must
        // hold the new index.html text.
        byte[] newer = zip("index.html", "version 2 of the bundle, patched");
        serve("2.zip", newer);

        Recorder recorder = start(BundleLoader.SourceType.ZIP);
        assertTrue(recorder.logged("Downloading delta from"));
        File dir = new File(context.getFilesDir(), BundleServer.sha256(newer));
        assertEquals(dir.getAbsolutePath(), recorder.result.getPath());
        assertEquals(2, recorder.result.getVersion());
        assertEquals("version 2 of the bundle, patched", new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void laterStartsUpdateTheStoredBundle() throws Exception {
        // Only 2.zip is served, so the first start saves it; the next start finds it already
        // stored and keeps the same path.
        serve("2.zip", zip("index.html", "version 2"));
        String path = start(BundleLoader.SourceType.FILE).result.getPath();

        Recorder unchanged = start(BundleLoader.SourceType.FILE);
        assertTrue(unchanged.logged("Existing bundle found"));
        assertEquals(path, unchanged.result.getPath());

        // Serving only the packaged bundle lets the ZIP load use its own copy without downloading,
        // and the previously stored bundle is deleted.
        assertTrue(new File(folder.getRoot(), "2.zip").delete());
        serve("1.zip", packaged);
        Recorder packagedAgain = start(BundleLoader.SourceType.ZIP);
        assertTrue(packagedAgain.logged("No need to download"));
        assertFalse(packagedAgain.logged("Downloading"));
        assertEquals(new File(context.getFilesDir(), packagedHash).getAbsolutePath(), packagedAgain.result.getPath());
        assertFalse(new File(path).exists());
    }

    @Test
    public void failuresFallBackToTheLocalBundle() throws Exception {
        String local = new File(context.getFilesDir(), packagedHash).getAbsolutePath();

        // An empty server folder gives a BundleException but still a result: the packaged bundle
        // at its hash path.
        Recorder empty = start(BundleLoader.SourceType.FILE);
        assertTrue(empty.errors.get(0) instanceof BundleException);
        assertEquals(local, empty.result.getPath());

        // This one-off server answers the fetch endpoint with metadata whose hash cannot match,
        // and returns the packaged bytes for every other path. The download therefore succeeds,
        // but verification fails.
        HttpServer wrongHash = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + wrongHash.getAddress().getPort();
        wrongHash.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/v0/bundle/fetch")
                    ? ("{\"url\": \"" + base + "/file\", \"hash\": \"00\", \"fileName\": \"x\", \"version\": 9}").getBytes()
                    : packaged;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wrongHash.start();
        System.setProperty("bundle.loader.url", base);
        Recorder mismatch = start(BundleLoader.SourceType.FILE);
        wrongHash.stop(0);
        assertEquals("Failed to verify bundle - hashes do not match", mismatch.errors.get(0).getMessage());
        // The rejected download leaves no file under the announced file name.
        assertFalse(new File(context.getFilesDir(), "x").exists());
        assertEquals(local, mismatch.result.getPath());

        // That server is stopped but the property still points at it, so the request itself fails
        // and the packaged bundle, version 1, is used.
        Recorder down = start(BundleLoader.SourceType.FILE);
        assertTrue(down.errors.get(0).getMessage().startsWith("Failed to perform request to " + base));
        assertEquals(local, down.result.getPath());
        assertEquals(1, down.result.getVersion());
    }

    @Test
    public void anEnvironmentUrlWithAPathStillPinsTheServerKey() throws Exception {
        File keys = new File(folder.newFolder(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The HTTPS stub answers every path with an empty JSON object.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        https.start();
        // The client trusts this certificate, so only the pins can refuse it.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The base URL carries a /bundles path. The first error must still have
        // SSLPeerUnverifiedException as its cause, so the pin check applies even with a path in
        // the URL.
        System.setProperty("bundle.loader.url", "https://127.0.0.1:" + https.getAddress().getPort() + "/bundles");
        try {
            Recorder recorder = start(BundleLoader.SourceType.FILE);
            assertTrue(recorder.errors.get(0).getCause() instanceof SSLPeerUnverifiedException);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            https.stop(0);
        }
    }

    @Test
    public void progressLinesCarryTheLogTag() throws Exception {
        // Progress lines are prefixed with the tag set here, and none carries the default AlBlLib.
        BundleLoader.setLogTag("HostApp");
        Recorder recorder = start(BundleLoader.SourceType.FILE);
        assertTrue(recorder.logged("HostApp: Using environment SANDBOX"));
        assertTrue(recorder.logged("HostApp: Using advertiser ID test-ad-id"));
        assertFalse(recorder.logged("AlBlLib: Using"));
        assertNotNull(recorder.result);
    }
}
