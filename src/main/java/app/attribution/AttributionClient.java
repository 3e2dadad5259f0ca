/*
 * Central SDK client. It chooses the environment and token from the app key, sets up a
 * bundle-version receiver and activity lifecycle tracking, and runs all background work on one
 * shared thread pool. The advertiser id, install referrer and attribution are each started at most
 * once and cached as futures. getAttribution prefers stored session info and otherwise feeds the
 * referrer and advertiser futures to an AttributionFetcher with retries. trackEvent builds a
 * PublishTask that waits on both futures before posting. Lifecycle callbacks are queued to the
 * ActivityTracker, whose session events come back through trackEvent.
 */
package app.attribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class AttributionClient extends TrackerBase {
    private final Environment environment;
    private final String appToken;

    /**
     * The Android context.
     */
    private final Context context;

    /**
     * Listener for bundle version updates.
     */
    private final BundleVersionReceiver bundleReceiver;

    /**
     * General executor for all threaded connections
     */
    private final ExecutorService executor;

    /**
     * Install referrer info.
     */
    private Future<ReferrerDetails> referrerFuture = null;

    /**
     * Advertiser id.
     */
    private Future<String> advertiserIdFuture = null;

    /**
     * Api response to attribution query.
     */
    private Future<SessionInfo> attributionFuture = null;

    /**
     * The listener holds this client and forwards lifecycle calls back to it.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleListener(this);
    /**
     * ActivityTracker starts its worker thread during field initialization, before the constructor
     * body runs.
     */
    private final ActivityTracker activityTracker = new ActivityTracker(this);

    AttributionClient(AttributionSdkBuilder builder, Application app, Activity initialActivity) {
        super(builder.logger);

        Tracker transport = builder.transport;
        // The prefix length is cut off the key, 8 characters for "sandbox-" and 5 for "prod-". For
        // example "sandbox-abc" gives SANDBOX with token "abc", and "prod-xyz" gives PRODUCTION
        // with token "xyz".
        if (builder.appKey.startsWith("sandbox-")) {
            environment = Environment.SANDBOX;
            appToken = builder.appKey.substring(8);
        } else if (builder.appKey.startsWith("prod-")) {
            environment = Environment.PRODUCTION;
            appToken = builder.appKey.substring(5);
        } else {
            // Any other key fails construction, so the instance is never registered.
            throw new IllegalArgumentException("Failed to parse API token - "
                + "it should start with 'prod-' or 'sandbox-', instead got '"
                + builder.appKey + "'");
        }

        context = builder.context;

        // Reads the stored bundle version; the result is not kept.
        new PackedVersion(BundleStore.currentVersion(context, DeviceInfoProvider.getInstance().getVersionCode(context)));

        bundleReceiver = new BundleVersionReceiver(context);

        // One executor runs the fetches, the event publishes and the blocking waits inside
        // observe.
        executor = createExecutor();

        // The bundle-update receiver is registered only when autoStart is set.
        if (builder.autoStart) {
            // Try registering broadcast listener, if allowed by the local implementation.
            try {
                IntentFilter filter = new IntentFilter("info.applike.applikebundleloader.BUNDLE_UPDATED");
                filter.addCategory("info.applike.applikebundleloader.STATUS");
                context.registerReceiver(bundleReceiver, filter);
                // Reached only when registerReceiver did not throw.
                bundleReceiver.setTestMode(true);
            } catch (ReceiverCallNotAllowedException e) {
                // This failure is logged at info level only, and construction goes on without the
                // receiver.
                logger.info("Failed to register bundle version listener, we are not allowed to do so");
            } catch (Exception e) {
                logger.error("Failed to register bundle version listener", e);
            }
        }

        // Register User Lifecycle tracking
        if (app != null) {
            try {
                // A failure here is logged, and the client is still registered below.
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                // Track the initial activity if one is provided
                if (initialActivity != null)
                    onActivityResumed(initialActivity);
            } catch (Exception e) {
                logger.error("Failed to register activity lifecycle listener", e);
            }
        }

        // Register this instance as the last step of initialization.
        SdkInstanceTracker.registerInstance(this);
    }

    /**
     * Wraps the task in a ResolvableFuture, runs it on the shared executor and returns the future
     * at once.
     */
    private <T> Future<T> submit(ResolvableTask<T, Exception> task) {
        ResolvableFuture<T> future = new ResolvableFuture<>(task);
        executor.execute(future);
        return future;
    }

    private static ExecutorService createExecutor() {
        // Core and maximum sizes are both 30 and the queue is unbounded. At most 30 tasks run at
        // once and the rest wait in order. allowCoreThreadTimeOut lets idle threads exit after 60
        // s.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            30,
            30,
            60,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<>()
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Synchronized so that concurrent callers share one advertiser-id fetch and never start two.
     */
    private synchronized Future<String> getAdvertiserIdFuture() {
        if (this.advertiserIdFuture == null) {
            this.advertiserIdFuture = submit(new AdvertiserIdFetcher(context, logger));
        }
        return this.advertiserIdFuture;
    }

    @Override
    public synchronized Future<SessionInfo> getAttribution() {
        // Once set, the same future is returned on every later call, even if it completed with an
        // error. Nothing in this class resets it.
        if (this.attributionFuture != null) {
            return this.attributionFuture;
        }

        try {
            // Stored session info skips all network work. A failure while loading it is only
            // logged, and the code falls through to a fresh fetch.
            SessionInfo stored = BundleStore.loadSessionInfo(context);
            if (stored != null) {
                this.attributionFuture = new CompletedFuture<>(stored);
                return this.attributionFuture;
            }
        } catch (Exception e) {
            logger.error("Failed to parse stored response data", e);
        }

        // Start fetching the install referrer, the attribution request needs it.
        if (referrerFuture == null) {
            referrerFuture = submit(new InstallReferrerFetcher(context));
        }

        if (this.attributionFuture == null) {
            ResolvableTask<SessionInfo, Exception> task = new AttributionFetcher(context,
                getAdvertiserIdFuture(), referrerFuture, environment, appToken, logger);
            // With 3 retries the fetch runs up to 4 times before the future fails.
            this.attributionFuture = submit(new RetryingTask<>(task, 3));
        }

        return this.attributionFuture;
    }

    @Override
    public Future<?> trackEvent(UserEvent event) {
        logger.debug("Publishing event " + event);

        PublishTask task = new PublishTask(
            context, event, getAdvertiserIdFuture(), getAttribution(),
            bundleReceiver, environment, appToken
        );
        return submit(new RetryingTask<>(task, 5));
    }

    /**
     * The activity is only queued, and the ActivityTracker thread processes entries in arrival
     * order.
     */
    void onActivityPaused(Activity activity) {
        activityTracker.queueActivityPaused(activity);
    }

    @Override
    public <V> void observe(Future<V> future, ResultCallback<V, Exception> callback) {
        // The blocking get runs on a pool thread, so observe never blocks its caller, and the
        // callback also runs on that pool thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Ensures the caller's callback fires at most once, whichever branch ends up
                // calling it.
                ResultCallback<V, Exception> r = new OnceResultCallback<>(callback);
                try {
                    V result = future.get();
                    r.resolve(result);
                } catch (ExecutionException e) {
                    Exception exception = e;
                    // ExecutionException is unwrapped so the callback sees the task's own
                    // exception. A cause that is not an Exception is passed on still wrapped.
                    Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        exception = ((Exception) cause);
                    }
                    r.reject(exception);
                } catch (Exception e) {
                    r.reject(e);
                }
            }
        });
    }

    /**
     * The constructor uses this same path for the initial activity.
     */
    void onActivityResumed(Activity activity) {
        activityTracker.queueActivityResumed(activity);
    }
}
