package app.attribution;

/**
 * Transport hook of the builder; {@link EmptyFeature} is the one that adds nothing.
 */
public interface Tracker {
}
