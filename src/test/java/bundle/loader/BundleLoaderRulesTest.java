/*
 * Exercises four loader pieces in isolation under Robolectric. PatchApplier must rebuild files
 * from a hand-built IDDIFF01 patch and a BundleServer-built BSDIFF40 patch, and must reject
 * corrupt headers. ZipDownloadTask.extractZip must refuse an entry that climbs out of its target,
 * HashingInputStream must hash skipped and undrained bytes, and RequestParams must include or drop
 * keys correctly. The helpers le and apply serve the patch test, and apply turns any error
 * reported through PatchApplier's callback into a test failure.
 */
package bundle.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BundleServer;

@RunWith(RobolectricTestRunner.class)
public class BundleLoaderRulesTest {
    /**
     * Gives each test a new empty directory and deletes it afterwards, so the zip test leaves
     * nothing behind.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Drops completion and log calls, so the zip test judges only the thrown exception and the
     * disk.
     */
    private static final BundleDownloadTask.DownloadListener QUIET = new BundleDownloadTask.DownloadListener() {
        @Override
        public void onDownloadComplete(Exception error, String hash) {
        }

        @Override
        public void log(String tag, String message) {
        }
    };

    /** Sign and magnitude, little-endian, as PatchApplier reads them. */
    private static byte[] le(long... values) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            // A negative value gets the sign bit on its magnitude, e.g. -3 becomes 03 00 00 00 00
            // 00 00 80 little-endian; non-negative values are written unchanged.
            buffer.putLong(value < 0 ? -value | Long.MIN_VALUE : value);
        }
        return buffer.array();
    }

    private static byte[] apply(byte[] old, byte[] patch, PatchApplier.PatchFormat format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The supplier makes a fresh stream from byte 0 on every call, however often PatchApplier
        // asks, and any message passed to the error callback fails the test.
        new PatchApplier(new ByteArrayInputStream(old), out, () -> new ByteArrayInputStream(patch), format,
                (message, error) -> fail(message)).apply();
        return out.toByteArray();
    }

    @Test
    public void patchApplierRebuildsAndRefusesCorruptPatches() throws IOException {
        byte[] old = "abcdefgh".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        patch.write("IDDIFF01".getBytes(StandardCharsets.US_ASCII));
        // Header after the magic: a 48-byte control block (six longs, two triples), a 5-byte diff
        // block (3 for the first triple, 2 for the second) and an 8-byte output (3 + 3 + 2).
        patch.write(le(48, 5, 8));
        // Add 1 to "abc", append "XYZ", seek back 3; then copy "ab".
        patch.write(le(3, 3, -3, 2, 0, 0));
        patch.write(new byte[]{1, 1, 1, 0, 0});
        patch.write("XYZ".getBytes(StandardCharsets.US_ASCII));
        assertEquals("bcdXYZab", new String(apply(old, patch.toByteArray(), new PatchApplier.IdentityFormat()), StandardCharsets.US_ASCII));

        byte[] newer = "a longer file that grew from abcdefgh".getBytes(StandardCharsets.US_ASCII);
        // The 8 old bytes pair with the first 8 new ones as diff bytes, and the remaining 29 new
        // bytes travel as extra, all bzip2-compressed.
        assertArrayEquals(newer, apply(old, BundleServer.patch(old, newer, true), new PatchApplier.BsDiffFormat()));

        byte[] badMagic = patch.toByteArray();
        badMagic[0] = 'X';
        byte[] negative = patch.toByteArray();
        // Offset 24 lies past the 8-byte magic and the control and diff lengths, so this replaces
        // the new-file size with -8 in sign-and-magnitude form.
        System.arraycopy(le(-8), 0, negative, 24, 8);
        for (byte[] corrupt : new byte[][]{badMagic, negative}) {
            try {
                apply(old, corrupt, new PatchApplier.IdentityFormat());
                fail("a corrupt patch must be refused");
            } catch (IOException expected) {
                // Either message passes, since each array carries one fault; an error sent to the
                // callback would raise an AssertionError, which this catch does not take.
                assertTrue(expected.getMessage().matches("Invalid header - bad magic|Corrupt patch - negative file size"));
            }
        }
    }

    @Test
    public void zipEntriesOutsideTheTargetAreRefused() throws IOException {
        File target = folder.newFolder("bundle");
        try {
            ZipDownloadTask.extractZip(new ByteArrayInputStream(BundleLoaderJobsTest.zip("../evil.txt", "x")), QUIET, target);
            fail("an entry outside the target must be refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Zip entry is outside of the target directory"));
        }
        // The refused entry would have landed in the temporary root beside bundle, so its absence
        // shows nothing was written.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void hashingInputStreamHashesTheWholeStreamWhenDrained() throws IOException {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        HashingInputStream stream = new HashingInputStream(new ByteArrayInputStream(data));
        assertEquals(0, stream.read());
        // One read and a 10000-byte skip leave 9999 bytes unread; since the result equals the hash
        // of all 20000 bytes, getHash(true) reads the rest and skipped bytes count too.
        assertEquals(10000, stream.skip(10000));
        assertEquals(BundleServer.sha256(data), stream.getHash(true));

        HashingInputStream partial = new HashingInputStream(new ByteArrayInputStream(data));
        partial.skip(3);
        // With false nothing more is read, so the hash covers just the three skipped bytes.
        assertEquals(BundleServer.sha256(new byte[]{0, 1, 2}), partial.getHash(false));
    }

    @Test
    public void requestParamsNameTheClientAndLeaveOutMissingHashes() {
        Context context = RuntimeEnvironment.getApplication();
        // As the assertions show, the arguments are advertiser id, base hash and current hash; a
        // null advertiser id stays as a key with a null value, while a null base hash drops its
        // key.
        Map<String, String> params = RequestParams.buildParams(context, null, null, "current");
        assertEquals("app.attribution", params.get("client"));
        assertEquals(Integer.toString(OfflineBundleReader.getClientVersion(context)), params.get("version"));
        assertTrue(params.containsKey("advertiserId"));
        assertNull(params.get("advertiserId"));
        assertFalse(params.containsKey("baseHash"));
        assertEquals("current", params.get("currentHash"));

        // With an experiment the base hash is kept and the null current hash is dropped, the
        // mirror of the first map.
        Map<String, String> update = RequestParams.buildParamsWithExperiment(context, "ad", "base", null, "exp");
        assertEquals("exp", update.get("experiment"));
        assertEquals("base", update.get("baseHash"));
        assertFalse(update.containsKey("currentHash"));
        // A null experiment is left out rather than sent as a null value.
        assertFalse(RequestParams.buildParamsWithExperiment(context, "ad", "base", null, null).containsKey("experiment"));
    }
}
