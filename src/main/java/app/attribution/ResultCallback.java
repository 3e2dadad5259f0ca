/*
 * A callback that receives either a result value or an error of type E.
 */
package app.attribution;

public interface ResultCallback<V, E> {
    void reject(E error);

    void resolve(V value);
}
