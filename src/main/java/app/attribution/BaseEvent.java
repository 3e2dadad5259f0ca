/*
 * Collects an event's name, namespace, event, action and a numeric value with an optional unit,
 * then turns them into a UserEvent. Until setValue is called, the value is 1.0 with no unit. build
 * only logs a warning for a badly formed name and still returns the event.
 */
package app.attribution;

import android.util.Log;

import java.util.regex.Pattern;

class BaseEvent implements EventBuilder {
    private final String name;
    private String namespace;
    private String event;
    private String action;
    private double value;
    private MetricUnit unit;

    /**
     * matches() must cover the whole name. "ad_video_started" passes, but "ad_video" and
     * "Ad_video_started" fail.
     */
    private static final Pattern eventNamePattern = Pattern.compile("[a-z]+_[a-z]+_[a-z]+");

    public BaseEvent(String name) {
        this(name, "");
    }

    public BaseEvent(String name, String namespace) {
        this(name, namespace, "");
    }

    public BaseEvent(String name, String namespace, String event) {
        this(name, namespace, event, "");
    }

    public BaseEvent(String name, String namespace, String event, String action) {
        // A null or empty name fails at construction, not at build.
        if (StringUtils.isNullOrEmpty(name)){
            throw new IllegalArgumentException("Event name must not be empty");
        }
        this.name = name;
        this.namespace = namespace;
        this.event = event;
        this.action = action;
        this.value = 1.0;
        this.unit = null;
    }

    public EventBuilder setValue(double value) {
        // Without an explicit unit, the value is taken as milliseconds.
        setValue(value, MetricUnit.MILLISECONDS);
        return this;
    }

    public EventBuilder setValue(double value, MetricUnit unit) {
        this.value = value;
        this.unit = unit;
        return this;
    }

    @Override
    public UserEvent build() {
        if (!eventNamePattern.matcher(name).matches()) {
            Log.w("AlAttLib", new RuntimeException("Invalid event name, should be 'namespace_event_action': " + name));
        }
        return new UserEvent(name, namespace, event, action, value, unit);
    }
}
