package bundle.loader;

/**
 * A bundle server answer that can't be used.
 */
class BundleException extends Exception {
    BundleException(String message) {
        super(message);
    }
}
