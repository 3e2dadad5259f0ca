/*
 * Turns a downloaded patch into an extracted bundle. The patch is saved to a temp file and its
 * hash is checked against deltaHash. PatchApplier then applies it to the base stream to write a
 * rebuilt zip, and ZipDownloadTask.extractZip unpacks that zip into dst. The temp files sit next
 * to dst and are deleted in finally, which also closes base.
 */
package bundle.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a patch against the packaged bundle, rebuilds the new zip from it and extracts that
 * into dst. Returns the hash of the rebuilt zip.
 */
class DeltaDownloadTask extends BundleDownloadTask {

    private static final String PTAG = "AlBlDownloadTask";

    /**
     * Owned by this task: it is closed in processStream's finally whether or not the patch
     * applies.
     */
    private final InputStream base;
    private final String deltaHash;

    DeltaDownloadTask(DownloadListener listener, DownloadState state, File dst, InputStream base,
                      String deltaHash) {
        super(listener, state, dst);
        this.base = base;
        this.deltaHash = deltaHash;
    }

    @Override
    protected String getType() {
        return "delta";
    }

    /**
     * The patch is kept in a temporary file because PatchApplier opens it once for each block.
     */
    @Override
    protected String processStream(InputStream input) throws IOException {
        final File dir = dst.getParentFile();
        final File patch = File.createTempFile("delta", ".patch", dir);
        final File rebuilt = File.createTempFile("delta", ".zip", dir);
        try {
            final String patchHash = FileDownloadTask.persistBundle(input, listener, patch);
            // Compared ignoring case, so an upper-case server hash matches a lower-case computed
            // one.
            if (!patchHash.equalsIgnoreCase(deltaHash)) {
                throw new IOException("Delta hash does not match: " + patchHash + " != " + deltaHash);
            }

            final OutputStream output = new FileOutputStream(rebuilt);
            try {
                new PatchApplier(base, output, new PatchApplier.FileStreamSource(patch),
                        formatOf(patch), new PatchApplier.ErrorReporter() {
                    @Override
                    public void report(String message, Throwable error) {
                        listener.log(PTAG, message + ": " + error);
                    }
                }).apply();
            } finally {
                // Closing before the rebuilt file is reopened flushes all written bytes into it.
                output.close();
            }
            listener.log(PTAG, "Applied delta patch to packaged bundle");

            final InputStream zip = new FileInputStream(rebuilt);
            try {
                // The returned hash is the one extractZip computes over the rebuilt zip, not the
                // patch hash.
                return ZipDownloadTask.extractZip(zip, listener, dst);
            } finally {
                zip.close();
            }
        } finally {
            base.close();
            // The non-short-circuit | runs both deletes even when the first one fails.
            if (!patch.delete() | !rebuilt.delete()) {
                listener.log(PTAG, "Failed to clean temporary delta files in " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Picks the format by the patch's 8-byte magic.
     */
    private static PatchApplier.PatchFormat formatOf(File patch) throws IOException {
        final byte[] magic = new byte[8];
        final InputStream input = new FileInputStream(patch);
        try {
            // Getting fewer than eight bytes from the first read is treated as a patch that is too
            // short.
            if (input.read(magic) != magic.length) {
                throw new IOException("Patch is too short");
            }
        } finally {
            input.close();
        }
        // Formats are tried in this order; the first whose magic equals the eight bytes read as
        // US-ASCII is used.
        final PatchApplier.PatchFormat[] formats = {new PatchApplier.BsDiffFormat(), new PatchApplier.IdentityFormat()};
        for (PatchApplier.PatchFormat format : formats) {
            if (format.getMagic().equals(new String(magic, "US-ASCII"))) {
                return format;
            }
        }
        throw new IOException("Unknown patch format " + new String(magic, "US-ASCII"));
    }
}
