/*
 * Work that reports its outcome through a ResultCallback rather than a return value.
 */
package app.attribution;

interface ResolvableTask<T, E> {
    void execute(ResultCallback<T, E> callback);
}
