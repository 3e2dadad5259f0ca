/*
 * Template for one bundle download. execute logs, fetches state.url synchronously with OkHttp and
 * passes the body stream to the subclass's processStream, which stores the data under dst and
 * returns its hash. Every outcome ends in one onDownloadComplete call, carrying either the error
 * or the hash.
 */
package bundle.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the state's url on the calling thread and hands the body to the subclass, which
 * writes it to dst and returns the hash it computed. The hash or the error goes to the listener.
 */
abstract class BundleDownloadTask {

    interface DownloadListener {
        void onDownloadComplete(Exception error, String hash);

        void log(String tag, String message);
    }

    /**
     * Where the bytes come from: the whole bundle or a patch against the packaged one.
     */
    abstract static class DownloadState {
        final String url;

        DownloadState(String url) {
            this.url = url;
        }
    }

    static class FullSource extends DownloadState {
        FullSource(String url) {
            super(url);
        }
    }

    static class DeltaSource extends DownloadState {
        DeltaSource(String url) {
            super(url);
        }
    }

    protected final DownloadListener listener;
    protected final DownloadState state;
    protected final File dst;

    BundleDownloadTask(DownloadListener listener, DownloadState state, File dst) {
        this.listener = listener;
        this.state = state;
        this.dst = dst;
    }

    /**
     * Used only in the download log line.
     */
    protected abstract String getType();

    protected abstract String processStream(InputStream input) throws IOException;

    /**
     * Copies until read returns -1 and never closes either stream; the caller owns both.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    static void copy(Reader input, Writer output) throws IOException {
        final char[] buffer = new char[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    void execute() {
        listener.log("AlBlDownloadTask", "Downloading " + getType() + " from " + state.url);
        final String hash;
        // try-with-resources closes the response, and with it the body stream, after processStream
        // returns or throws.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(state.url).build()).execute()) {
            final ResponseBody body = response.body();
            // A non-2xx status or a missing body is turned into an IOException, so it takes the
            // same error path as a network failure.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Download of " + state.url + " answered " + response.code());
            }
            hash = processStream(body.byteStream());
        } catch (Exception e) {
            listener.onDownloadComplete(e, null);
            return;
        }
        // Called outside the try, so an exception thrown by the listener on success is not
        // reported back to it as a download error.
        listener.onDownloadComplete(null, hash);
    }
}
