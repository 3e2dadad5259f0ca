/*
 * Supplies a single int version.
 */
package app.attribution;

interface VersionProvider {
    int getVersion();
}
