/*
 * Runs one online bundle refresh: it resolves an advertiser ID, asks the server for bundle info
 * and ends with either a result or a reported failure followed by a local fallback. run sends a
 * fetch when no bundle is stored and an update when one is; either reply sets bundleInfo and calls
 * downloadBundle. downloadBundle reuses the current bundle if its path is unchanged, extracts the
 * packaged bundle if its file name matches, or starts a download task. A started task reports back
 * through onDownloadComplete, which checks the hash and updates BundlePrefs. advertiserId,
 * oldBundlePath and bundleInfo are filled in that order across the asynchronous callbacks, and
 * each later step reads them.
 */
package bundle.loader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;

class OnlineBundleLoader implements Runnable, BundleDownloadTask.DownloadListener {

    private final Context context;
    private final BundleLoader.SourceType type;
    private final Environment environment;
    private final BundleLoader.BundleCallback listener;
    private final String testAdvertiserId;
    private final String baseHash;
    private final String currentHash;
    /**
     * Every elapsed-time figure in progress messages counts from construction, not from run.
     */
    private final long startTime;
    private final String tag;

    private String advertiserId;
    private String oldBundlePath;
    private BundleInfo bundleInfo;

    OnlineBundleLoader(Context context, BundleLoader.SourceType type, Environment environment,
                       BundleLoader.BundleCallback listener, String testAdvertiserId, String logTag) {
        startTime = System.currentTimeMillis();
        // Progress lines carry the tag set with BundleLoader.setLogTag, or "AlBlLib".
        this.tag = logTag != null ? logTag : "AlBlLib";

        this.context = context;
        this.type = type;
        this.environment = environment;
        this.listener = listener;
        this.testAdvertiserId = testAdvertiserId;

        // For ZIP bundles baseHash is the packaged bundle's file name, sent to the server as
        // baseHash; it stays null for FILE bundles or when reading the metadata fails, and a null
        // value is left out of the request.
        String baseHash = null;
        if (type == BundleLoader.SourceType.ZIP) {
            try {
                baseHash = OfflineBundleReader.readBundleInfo(context).getFileName();
                listener.onProgress(tag,
                        "Found baseHash " + baseHash + " after " + elapsedMs() + " ms");
            } catch (IOException | JSONException | BundleException e) {
                // A metadata failure is reported to the listener but does not stop construction.
                listener.onError(new RuntimeException("Failed to parse stored bundle response metadata", e));
            }
        }
        this.baseHash = baseHash;
        this.currentHash = BundlePrefs.getCurrentHash(context);

        // populated when the loader starts
        this.advertiserId = null;
        this.oldBundlePath = null;
        this.bundleInfo = null;
    }

    private void downloadBundle() {
        // Saved here so that a successful replacement can delete the previous bundle afterwards.
        oldBundlePath = BundlePrefs.getCurrentPath(context);

        final File bundle = new File(context.getFilesDir(), bundleInfo.getFileName());

        // Paths are compared case-insensitively; a match means the server named the same file as
        // the installed one.
        if (oldBundlePath != null
                && bundle.getAbsolutePath().equalsIgnoreCase(oldBundlePath)) {
            // bundle file is unchanged, keep the current one
            listener.onProgress(tag, "File has did not change, using old bundle at "
                    + oldBundlePath + " after " + elapsedMs() + " ms");
            int testGroup = BundlePrefs.getTestGroup(context);
            String experiment = BundlePrefs.getExperiment(context);
            listener.onResult(
                    new BundleLoader.LoadResult(oldBundlePath, BundlePrefs.getVersion(context), testGroup, experiment));
            return;
        } else {
            // download or load bundle
            try {
                // Failures while reading or extracting the packaged bundle are reported in the
                // catch and then fall through to a normal download.
                BundleInfo savedInfo = OfflineBundleReader.readBundleInfo(context);
                if (bundleInfo.getFileName().equalsIgnoreCase(savedInfo.getFileName())) {
                    // the packaged bundle matches, extract it instead of downloading
                    listener.onProgress(tag, "No need to download, using existing file after "
                            + elapsedMs() + " ms");
                    final String newFilePath = OfflineBundleReader
                            .extractBundle(context, type, this, savedInfo);
                    listener.onProgress(tag, "Unpacked old bundle after " + elapsedMs() + " ms");
                    // The test group is derived from the advertiser ID, the same way as for
                    // downloaded bundles.
                    int testGroup = AdvertiserIdProvider.computeSlot(advertiserId);
                    BundlePrefs.save(context, OfflineBundleReader.getClientVersion(context),
                            savedInfo.getBundleHash(), testGroup, newFilePath,
                            savedInfo.getFileName(), savedInfo.getVersion());
                    if (oldBundlePath != null && !deleteRecursive(new File(oldBundlePath))) {
                        listener.onProgress(tag, "Failed to clean old directory at "
                                + oldBundlePath + " after " + elapsedMs() + " ms");
                    }
                    listener.onProgress(tag, "Done loading old bundle after "
                            + elapsedMs() + " ms");
                    listener.onResult(new BundleLoader.LoadResult(newFilePath, savedInfo.getVersion(), testGroup,
                            savedInfo.getBundleHash()));
                    return;
                }
            } catch (Exception e) {
                listener.onProgress(tag, "Failed to use offline bundle after "
                        + elapsedMs() + " ms");
                listener.onError(e);
            }
        }

        listener.onProgress(tag, "Downloading " + bundleInfo.getUrl() + " to "
                + bundle.getAbsolutePath() + " after "
                + elapsedMs() + " ms");

        final BundleDownloadTask.DownloadState downloadState;
        // A delta URL, when present, takes precedence over the full URL as the download source.
        if (bundleInfo.getDeltaUrl() != null) {
            downloadState = new BundleDownloadTask.DeltaSource(bundleInfo.getDeltaUrl());
        } else {
            downloadState = new BundleDownloadTask.FullSource(bundleInfo.getUrl());
        }

        switch (type) {
            case FILE:
                new FileDownloadTask(this, downloadState, bundle).execute();
                break;
            case ZIP:
                // ZIP bundles use the delta task only when both a delta format and a delta hash
                // are given, with the packaged bundle data as its base stream; otherwise a plain
                // zip download runs.
                if (bundleInfo.getDeltaFormat() != null && bundleInfo.getDeltaHash() != null) {
                    try {
                        InputStream baseInputStream = context.getAssets().open("bundle.dat");
                        new DeltaDownloadTask(this, downloadState, bundle, baseInputStream,
                                bundleInfo.getDeltaHash()).execute();
                        break;
                    } catch (IOException e) {
                        // A failure to open the asset escapes here as an unchecked exception
                        // instead of going through reportFailure.
                        throw new RuntimeException("Failed to extract delta bundle", e);
                    }
                }
                new ZipDownloadTask(this, downloadState, bundle).execute();
                break;
            default:
                throw new RuntimeException("Unknown type " + type.name());
        }
        // this gets called back into this class by the download task
    }

    /**
     * The error always reaches the listener first; after that, a local bundle from
     * BundleLoader.load is delivered as the result, or onDone is called when none is available.
     */
    private void reportFailure(Exception error) {
        listener.onError(error);

        final BundleLoader.LoadResult result = BundleLoader.load(context, type, listener);
        if (result != null) {
            listener.onProgress(tag, "Using fallback local bundle " + result.getPath()
                    + " after " + elapsedMs() + " ms");
            listener.onResult(result);
            return;
        }
        listener.onProgress(tag, "Failed to provide local bundle after "
                + elapsedMs() + " ms");
        listener.onDone();
    }

    static boolean deleteRecursive(File dir) {
        final File[] children = dir.listFiles();
        if (children == null) {
            // listFiles gives null for a plain file or when listing fails, and then the path is
            // deleted directly.
            return dir.delete();
        } else {
            boolean success = true;
            for (File child : children) {
                if (child.isDirectory()) {
                    // The deletion is evaluated before the && so that one failed child does not
                    // stop the remaining children from being deleted.
                    success = deleteRecursive(child) && success;
                } else {
                    success = child.delete() && success;
                }
            }
            // The directory itself is removed only when every child was; with one of two files
            // undeletable, both deletions are attempted, false is returned and the directory
            // stays.
            return success ? dir.delete() : success;
        }
    }

    private void fetchBundleInfo() {
        Map<String, String> body = RequestParams.buildParams(context, advertiserId, baseHash, currentHash);
        new BundleClient(environment).fetch(body, new BundleClient.FetchCallback() {
            @Override
            public void onSuccess(BundleInfo bundle) {
                listener.onProgress(tag, "Got response from server for fetch, "
                        + "checking download from " + bundle.getUrl() + " after "
                        + elapsedMs() + " ms");

                // bundleInfo must be set before downloadBundle runs, because both it and
                // onDownloadComplete read it.
                OnlineBundleLoader.this.bundleInfo = bundle;
                downloadBundle();
            }

            @Override
            public void onError(Exception e) {
                listener.onProgress(tag,
                        "Failed to fetch bundle info after " + elapsedMs() + " ms");
                reportFailure(e);
            }
        }, context);
    }

    private long elapsedMs() {
        return System.currentTimeMillis() - startTime;
    }

    private void updateBundleInfo() {
        String experiment = BundlePrefs.getExperiment(context);
        // Unlike fetch, update also sends the stored experiment, if there is one.
        Map<String, String> body = RequestParams.buildParamsWithExperiment(context,
                advertiserId, baseHash, currentHash, experiment);

        new BundleClient(environment).update(body, new BundleClient.FetchCallback() {
            @Override
            public void onSuccess(BundleInfo bundle) {
                listener.onProgress(tag, "Got response from server for update, "
                        + "checking download from " + bundle.getUrl() + " after "
                        + elapsedMs() + " ms");

                OnlineBundleLoader.this.bundleInfo = bundle;
                downloadBundle();
            }

            @Override
            public void onError(Exception e) {
                listener.onProgress(tag,
                        "Failed to update bundle info after " + elapsedMs() + " ms");
                reportFailure(e);
            }
        }, context);
    }

    @Override
    public void onDownloadComplete(Exception error, String hash) {
        if (error != null) {
            listener.onProgress(tag, "Failed to download bundle file after "
                    + elapsedMs() + " ms");
            reportFailure(new RuntimeException("Failed to download bundle", error));
            return;
        }

        final File bundle = new File(context.getFilesDir(), bundleInfo.getFileName());
        // The digest from the download task is compared case-insensitively with the expected hash,
        // and on a mismatch the written bundle is removed before the fallback.
        if (!hash.equalsIgnoreCase(bundleInfo.getHash())) {
            listener.onProgress(tag, "Download failed, hashes don't match after "
                    + elapsedMs() + " ms");
            if (!deleteRecursive(bundle)) {
                listener.onProgress(tag, "Failed to clean new bundle at "
                        + bundle.getAbsolutePath() + " after " + elapsedMs() + " ms");
            }

            reportFailure(new RuntimeException("Failed to verify bundle - hashes do not match"));
            return;
        }

        listener.onProgress(tag, "Finished download after " + elapsedMs() + " ms");

        final int testGroup = AdvertiserIdProvider.computeSlot(advertiserId);
        // BundlePrefs is saved before the old bundle is deleted, so the stored path already names
        // the new bundle; downloadBundle returned early when the old path matched this one, so
        // this deletion never targets the new bundle.
        BundlePrefs.save(context, OfflineBundleReader.getClientVersion(context), bundleInfo.getBundleHash(),
                testGroup, bundle.getAbsolutePath(), bundleInfo.getFileName(), bundleInfo.getVersion());
        if (oldBundlePath != null && !deleteRecursive(new File(oldBundlePath))) {
            listener.onProgress(tag, "Failed to clean old bundle at " + oldBundlePath
                    + " after " + elapsedMs() + " ms");
        }
        listener.onProgress(tag, "Done loading new bundle after "
                + elapsedMs() + " ms");

        listener.onResult(new BundleLoader.LoadResult(bundle.getAbsolutePath(),
                bundleInfo.getVersion(), testGroup, bundleInfo.getBundleHash()));
    }

    @Override
    public void log(String tag, String message) {
        // Log lines from download tasks get the elapsed time appended.
        listener.onProgress(tag, message + " after " + elapsedMs() + " ms");
    }

    @Override
    public void run() {
        listener.onProgress(tag, "Using environment " + environment.name());
        AdvertiserIdProvider.fetchAdvertiserId(context, new AdvertiserIdProvider.Callback() {
            @Override
            public void onAdvertiserId(String id) {
                // The test advertiser ID replaces the real one only in the sandbox environment.
                if (testAdvertiserId != null && environment == Environment.SANDBOX) {
                    advertiserId = testAdvertiserId;
                } else {
                    advertiserId = id;
                }
                listener.onProgress(tag, "Using advertiser ID "
                        + advertiserId + " after " + elapsedMs() + " ms");

                final String currentPath = BundlePrefs.getCurrentPath(context);
                // Whether a bundle path is stored decides between the fetch and the update
                // request.
                if (currentPath == null) {
                    listener.onProgress(tag,
                            "No bundle found, starting first download after "
                                    + elapsedMs() + " ms");
                    fetchBundleInfo();
                } else {
                    listener.onProgress(tag, "Existing bundle found at "
                            + currentPath + " after " + elapsedMs() + " ms");
                    updateBundleInfo();
                }
            }
        });
    }

}
