package app.attribution;

/**
 * Public entry point for turning builder state into a UserEvent; BaseEvent implements it.
 */
public interface EventBuilder {
    /***
     * Builds a single event
     * @return Event object for tracking
     */
    UserEvent build();
}
