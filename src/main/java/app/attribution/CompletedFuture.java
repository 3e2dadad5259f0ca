/*
 * Future that already holds its value. It reports done and never cancelled, and get returns at
 * once, ignoring any timeout. The value may be null.
 */
package app.attribution;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class CompletedFuture<V> implements Future<V> {
    private final V value;

    CompletedFuture(V value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Nothing is running, so cancelling always fails.
        return false;
    }

    @Override
    public V get() {
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        return value;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
