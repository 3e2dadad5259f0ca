/*
 * Provides the bundle packaged in the app's assets, or reuses a previously installed bundle when
 * it was saved for the current app version. loadOfflineBundle checks the stored path and app
 * version in BundlePrefs and, on a match, rebuilds the result from the stored values. Otherwise it
 * deletes the stale bundle, reads the packaged metadata and extracts the packaged bundle into app
 * storage. The class serves as a download listener so that extraction progress reaches the
 * LoadListener. Other classes reuse its static helpers to read the packaged metadata and extract
 * the packaged bundle.
 */
package bundle.loader;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class OfflineBundleReader implements BundleDownloadTask.DownloadListener {

    private final Context context;
    private final BundleLoader.SourceType type;
    private final BundleLoader.LoadListener logger;

    OfflineBundleReader(Context context, BundleLoader.SourceType type, BundleLoader.LoadListener logger) {
        this.context = context;
        this.type = type;
        this.logger = logger;
    }

    /**
     * Returns the version code of the installed package named by the client name, or 1 when no
     * such package is found; for a package a.b.debug this looks up a.b.
     */
    static int getClientVersion(Context context) {
        return RequestParams.getVersionCode(context, RequestParams.getClientName(context));
    }

    @Override
    public void onDownloadComplete(Exception error, String digest) {
    }

    @Override
    public void log(String tag, String message) {
        logger.onProgress(tag, message);
    }

    static String extractBundle(Context context, BundleLoader.SourceType type,
                                BundleDownloadTask.DownloadListener logger,
                                BundleInfo info) throws IOException {
        // The destination is named by the metadata's file name inside the app's files directory,
        // so the same metadata always yields the same path.
        final File dst = new File(context.getFilesDir(), info.getFileName());

        // The packaged bundle data is opened fresh for each extraction and handed to the writer
        // chosen by the source type.
        final InputStream assetInputStream = context.getAssets().open("bundle.dat");

        switch (type) {
            case FILE:
                FileDownloadTask.persistBundle(assetInputStream, logger, dst);
                break;
            case ZIP:
                ZipDownloadTask.extractZip(assetInputStream, logger, dst);
                break;
            default:
                throw new RuntimeException("Unknown type " + type.name());
        }

        return dst.getAbsolutePath();
    }

    static BundleInfo readBundleInfo(Context context)
            throws BundleException, IOException, JSONException {
        final AssetManager assets = context.getAssets();

        final StringWriter writer = new StringWriter();
        final InputStream responseInputStream = assets.open("response.json");
        try {
            // The whole packaged response is read as UTF-8 text before it is parsed as one JSON
            // object.
            BundleDownloadTask.copy(new InputStreamReader(responseInputStream,
                    Charset.forName("UTF-8")), writer);
        } finally {
            responseInputStream.close();
        }

        final JSONObject json = new JSONObject(writer.toString());

        return new BundleInfo(json);
    }

    BundleLoader.LoadResult loadOfflineBundle() {
        // initialize offline bundle
        try {
            final String currentPath = BundlePrefs.getCurrentPath(context);
            final int appVersion = BundlePrefs.getAppVersion(context);
            if (currentPath != null) {
                final int clientVersion = getClientVersion(context);
                // A cached bundle is reused only if it was saved under the current app version;
                // after an app update it is deleted and the packaged bundle is extracted instead.
                if (appVersion == clientVersion) {
                    logger.onProgress("AlBlLib", "Using existing bundle at " + currentPath);
                    final int bundleVersion = BundlePrefs.getVersion(context);
                    String experiment = BundlePrefs.getExperiment(context);
                    int testGroup = BundlePrefs.getTestGroup(context);
                    return new BundleLoader.LoadResult(currentPath, bundleVersion, testGroup, experiment);
                }
                logger.onProgress("AlBlLib", "App version does not match for bundle at "
                        + currentPath + ": " + appVersion + " != " + clientVersion);
                if (!OnlineBundleLoader.deleteRecursive(new File(currentPath))) {
                    logger.onProgress("AlBlLib",
                            "Failed to clean cached bundle with version mismatch at "
                                    + currentPath);
                }
            } else {
                logger.onProgress("AlBlLib", "No cached bundle found");
            }

            final BundleInfo bundleInfo = readBundleInfo(context);
            final String newPath = extractBundle(context, type, this, bundleInfo);

            // The freshly extracted bundle is reported with test group 1 and the packaged bundle
            // hash as its last value; nothing is written to BundlePrefs here.
            return new BundleLoader.LoadResult(newPath, bundleInfo.getVersion(), 1, bundleInfo.getBundleHash());
        } catch (Exception e) {
            logger.onProgress("AlBlLib", "Failed to find offline bundle");
            logger.onError(e);
            return null;
        }
    }

}
