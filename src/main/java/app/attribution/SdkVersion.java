/*
 * Exposes a major and minor version number.
 */
package app.attribution;

public interface SdkVersion {
    int major();

    int minor();
}
