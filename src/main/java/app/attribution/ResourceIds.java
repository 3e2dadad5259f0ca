/*
 * Republishes the R.bool.isTablet resource id as a public constant. It holds the id, not the
 * boolean value.
 */
package app.attribution;

public final class ResourceIds {
    public static final int isTablet;

    static {
        isTablet = R.bool.isTablet;
    }
}
