/*
 * Metric units whose toString returns the wire name, e.g. COUNT_AVERAGE prints countAverage;
 * DEFAULT_UNIT is a separate plain string constant.
 */
package app.attribution;

public enum MetricUnit {
    COUNT("count"),
    COUNT_AVERAGE("countAverage"),

    MILLISECONDS("milliseconds"),
    SECONDS("seconds"),

    LEVEL("level"),
    CURRENCY("currency");

    static final String DEFAULT_UNIT = "event";

    private final String unit;

    MetricUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return this.unit;
    }
}
