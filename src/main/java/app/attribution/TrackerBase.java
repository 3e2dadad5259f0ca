/*
 * Base for tracker clients that holds the shared Logger.
 */
package app.attribution;

abstract class TrackerBase implements AttributionTracker {
    final Logger logger;

    TrackerBase(Logger logger) {
        this.logger = logger;
    }

    static SdkVersion defaultVersion() {
        // Packed into one long, this reports major() as 2 and minor() as 23.
        return new PackedVersion(2, 23);
    }
}
