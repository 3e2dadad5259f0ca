/*
 * Turns a callback-style ResolvableTask into a blocking Future. Running it calls the task with the
 * OnceResultCallback wrapping this future, then blocks on the shared done flag until resolve or
 * reject completes the future and sets the flag. get returns the value given to resolve, since
 * FutureTask ignores the Callable's later null, and refuses to run on the main thread.
 */
package app.attribution;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

class ResolvableFuture<V> extends FutureTask<V> implements ResultCallback<V, Exception> {
    private final AtomicBoolean done;

    ResolvableFuture(final ResolvableTask<V, Exception> task) {
        this(task, new ArrayList<ResultCallback<V, Exception>>(1), new AtomicBoolean(false));
    }

    /**
     * The list carries the callback into the Callable: super must run before this exists, so the
     * wrapper is added afterwards and sits at index 0 before run can start.
     */
    private ResolvableFuture(final ResolvableTask<V, Exception> task, final List<ResultCallback<V, Exception>> callbacks, final AtomicBoolean done) {
        super(new Callable<V>() {
            @Override
            public V call() throws InterruptedException {
                task.execute(callbacks.get(0));
                synchronized (done) {
                    while (true) {
                        // Rechecks the flag under the lock after each wake-up; a resolve before
                        // the wait is not lost, since notifyAll needs the same lock.
                        if (!done.get()) {
                            done.wait();
                        } else {
                            break;
                        }
                    }
                }
                return null;
            }
        });
        this.done = done;

        callbacks.add(new OnceResultCallback<>(this));
    }

    private void assertNotMainThread() {
        if (MainThreadChecker.isMainThread()) {
            throw new IllegalArgumentException("Must not be called on the main application thread");
        }
    }

    @Override
    public void reject(Exception error) {
        setException(error);
        done.set(true);
        synchronized (done) {
            done.notifyAll();
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        assertNotMainThread();

        return super.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        assertNotMainThread();

        return super.get(timeout, unit);
    }

    @Override
    public void resolve(V result) {
        set(result);
        done.set(true);
        synchronized (done) {
            done.notifyAll();
        }
    }
}
