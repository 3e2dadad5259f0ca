/*
 * Wraps a callback so that only the first resolve or reject reaches it. Any later call of either
 * kind is dropped.
 */
package app.attribution;

import java.util.concurrent.atomic.AtomicBoolean;

class OnceResultCallback<V, E> implements ResultCallback<V, E> {
    private final ResultCallback<V, E> delegate;
    private final AtomicBoolean resolved;

    OnceResultCallback(ResultCallback<V, E> delegate) {
        this.delegate = delegate;
        this.resolved = new AtomicBoolean(false);
    }

    @Override
    public void reject(E error) {
        // compareAndSet makes the first-call check atomic, so even two racing calls deliver only
        // one result.
        if (resolved.compareAndSet(false, true))
            delegate.reject(error);
    }

    @Override
    public void resolve(V value) {
        if (resolved.compareAndSet(false, true))
            delegate.resolve(value);
    }
}
