package app.attribution;

/**
 * Different environments used by the SDK
 */
enum Environment {
    /**
     * Production environment, targeting our production servers
     */
    PRODUCTION("https://affiliate.attrib-live.example", "attribution.attrib-live.example", "sha256/0mu2BNq5tVqjwp/vrEM0Z3O6hv1af+MDUb+d8nUYSeo=",
            "user-events.attrib-live.example", "sha256/0mu2BNq5tVqjwp/vrEM0Z3O6hv1af+MDUb+d8nUYSeo="
    ), /**
     * Sandbox environment, targeting a dedicated sandbox server
     */
    SANDBOX("https://affiliate.attrib-staging.example", "attribution.attrib-staging.example", "sha256/iMQOU7U/NW8SHCGV5tJfIX6QisbXZh15CycmXR+Ds78=",
            "user-events.attrib-staging.example", "sha256/iMQOU7U/NW8SHCGV5tJfIX6QisbXZh15CycmXR+Ds78=");
    private final String affiliateDomain;
    private final String[] domains;
    private final String[] pins;

    /**
     * Enumerations with SSL pins. The enums' args are tuples consisting of domain and corresponding certificate pin
     *
     * @param arguments tuples of domain/pin
     */
    Environment(String affiliateDomain, String... arguments) {
        this.affiliateDomain = affiliateDomain;
        // The arguments must come as domain, pin pairs. An odd count throws during enum
        // initialization, which makes the whole enum unusable.
        if (arguments.length % 2 == 1) throw new RuntimeException("Expected even number of arguments!");
        domains = new String[arguments.length / 2];
        pins = new String[arguments.length / 2];
        // With four arguments, domains[0] and pins[0] come from arguments 0 and 1, and domains[1]
        // and pins[1] from arguments 2 and 3.
        for (int i = 0; i < arguments.length; i += 2) {
            domains[i / 2] = arguments[i];
            pins[i / 2] = arguments[i+1];
        }
    }

    String getAffiliateDomain() {
        return affiliateDomain;
    }

    String getDomain(Endpoint endpoint) {
        // domainIndex must be below the pair count. TRACK_EVENT uses index 1, so every environment
        // needs at least two pairs.
        return domains[endpoint.domainIndex];
    }

    String getPin(Endpoint endpoint) {
        return pins[endpoint.domainIndex];
    }

    String getUrl(Endpoint endpoint) {
        return System.getProperty("app.attribution.url", "https://" + domains[endpoint.domainIndex]) + endpoint.path;
    }

    /**
     * Enum defining given endpoints, each endpoint belongs to a specific domain
     */
    enum Endpoint {
        /**
         * Index 0 selects the attribution host and index 1 the user-events host.
         */
        HEALTH("/health", 0), ATTRIBUTION("/v0/attribute", 0), NOTIFY("/v0/notify", 0), TRACK_EVENT("/v0/track", 1);
        private final String path;
        private final int domainIndex;

        Endpoint(String path, int domainIndex) {
            this.path = path;
            this.domainIndex = domainIndex;
        }
    }
}
