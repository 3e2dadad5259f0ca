/*
 * Static entry points for a bundle: load reads one synchronously through OfflineBundleReader and
 * returns its LoadResult, while start runs OnlineBundleLoader with the environment and test
 * advertiser id taken from BundleOptions, reporting through the callback.
 */
package bundle.loader;

import android.content.Context;

public class BundleLoader {
    /**
     * Shared by all callers and null until setLogTag; it is read when start builds the loader, so
     * only later start calls see a new tag.
     */
    private static String logTag;

    public static LoadResult load(Context context, SourceType type, final LoadListener callback) {
        return new OfflineBundleReader(context, type, callback).loadOfflineBundle();
    }

    public static void start(Context context, SourceType type, BundleOptions options, BundleCallback callback) {
        new OnlineBundleLoader(context, type, options.getEnvironment(), callback, options.getTestAdvertiserId(), logTag).run();
    }

    public static void setLogTag(String logTag) {
        BundleLoader.logTag = logTag;
    }

    public enum SourceType {
        FILE,
        ZIP
    }

    public interface LoadListener {
        void onError(Exception e);

        void onProgress(String tag, String string);
    }

    public interface BundleCallback extends  LoadListener {
        void onDone();

        void onResult(LoadResult result);
    }

    public static class LoadResult {
        private final String path;
        private final int version;

        LoadResult(String path, int version, int testGroup, String prevBundleHash) {
            this.path = path;
            this.version = version;
        }

        public String getPath() {
            return path;
        }

        public int getVersion() {
            return version;
        }
    }
}
