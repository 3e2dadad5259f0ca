/*
 * Saves a bundle stream as a single file and returns the SHA-256 hex digest of every byte the
 * stream supplied, so callers can compare it with an expected hash. processStream hands a
 * download's stream to persistBundle, and offline extraction calls persistBundle directly with a
 * packaged asset stream.
 */
package bundle.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileDownloadTask extends BundleDownloadTask {

    private static final String PTAG = "AlBlDownloadTask";

    FileDownloadTask(DownloadListener listener, DownloadState source, File dst) {
        super(listener, source, dst);
    }

    @Override
    protected String getType() {
        return "file";
    }

    @Override
    protected String processStream(InputStream input) throws IOException {
        return persistBundle(input, listener, dst);
    }
    
    static String persistBundle(InputStream input, DownloadListener listener, 
                                File dst) throws IOException {
        listener.log(PTAG, "Persisting file bundle to " + dst.getAbsolutePath());
        // This check runs before the stream is wrapped or the file opened, so a directory
        // destination fails without reading any input.
        if (dst.isDirectory()) {
            throw new FileNotFoundException("Can not download to directory: "
                    + dst.getAbsolutePath());
        }
        // Every byte written passes through the hasher, so the returned hash matches the file
        // contents.
        final HashingInputStream hasher = new HashingInputStream(input);
        try {
            final FileOutputStream output = new FileOutputStream(dst);
            try {
                copy(hasher, output);
            } finally {
                output.close();
            }
        } catch (Throwable t) {
            // On failure the rest of the input is still drained and hashed before closing, then
            // the original throwable is rethrown unchanged, even when the drain fails too.
            try {
                hasher.getHash(true);
            } catch (IOException drainError) {
                t.addSuppressed(drainError);
            } finally {
                input.close();
            }
            throw t;
        }
        // Any bytes that copy left unread are drained so the hash covers the whole input, and the
        // close that follows also closes the wrapped input.
        String hash = hasher.getHash(true);
        hasher.close();
        listener.log(PTAG, "Persisted file bundle with hash " + hash);
        return hash;
    }
}
