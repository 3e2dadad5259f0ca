package app.attribution;

/**
 * Tracker that adds no behaviour of its own.
 */
public class EmptyFeature implements Tracker {}
