package app.attribution;

import okhttp3.CertificatePinner;

/**
 * Factory class responsible for creating the correct SSL pins and the {@link CertificatePinner}
 * instance based on the environment
 */
class PinnerFactory {
    private final Environment environment;
    private final Environment.Endpoint endpoint;

    PinnerFactory(Environment environment, Environment.Endpoint endpoint) {
        this.environment = environment;
        this.endpoint = endpoint;
    }

    /**
     * Creates a new {@link CertificatePinner} instance based on the host, environment, and default pins
     *
     * @return a {@link CertificatePinner} instance
     */
    CertificatePinner pinner() {
        return pinner(pins());
    }

    /**
     * Creates a new {@link CertificatePinner} instance based on the host, environment, and given pins
     *
     * @return a {@link CertificatePinner} instance
     */
    CertificatePinner pinner(String... pins) {
        // Pins only the endpoint's host. Other hosts are not covered by this pinner.
        return new CertificatePinner.Builder().add(environment.getDomain(endpoint), pins).build();
    }

    String[] pins() {
        // The environment pin plus two fixed pins. OkHttp accepts a chain if any one pin matches,
        // so at least one must stay current.
        return new String[]{environment.getPin(endpoint), "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
        "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
        };
    }

    /**
     * Determines whether to pin domains for the current environment or not
     *
     * @return always true
     */
    boolean shouldPin() {
        // Constant true, so callers branching on it always pin.
        return true;
    }
}
