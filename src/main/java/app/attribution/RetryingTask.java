/*
 * Runs the task again after each rejection until it resolves or the retries run out, so it makes
 * at most retries + 1 attempts.
 */
package app.attribution;

class RetryingTask<V, E> implements ResolvableTask<V, E> {
    private final ResolvableTask<V, E> task;
    private final int retries;

    RetryingTask(ResolvableTask<V, E> task, int retries) {
        this.task = task;
        this.retries = retries;
    }

    private void attempt(final ResultCallback<V, E> callback, final int remaining) {
        task.execute(new ResultCallback<V, E>() {
            @Override
            public void resolve(V value) {
                callback.resolve(value);
            }

            @Override
            public void reject(E error) {
                // Example: with retries 3, remaining goes 3, 2, 1, 0, which gives four attempts.
                // Only the last error is passed on, and earlier ones are dropped.
                if (remaining <= 0)
                    callback.reject(error);
                else
                    attempt(callback, remaining - 1);
            }
        });
    }

    @Override
    public void execute(ResultCallback<V, E> callback) {
        attempt(callback, retries);
    }
}
