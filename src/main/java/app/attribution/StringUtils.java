/*
 * Null-safe emptiness test; a whitespace-only string counts as non-empty.
 */
package app.attribution;

class StringUtils {

    static boolean isNullOrEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
