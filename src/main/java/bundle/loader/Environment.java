package bundle.loader;

/**
 * Bundle servers. The system property bundle.loader.url, when set, replaces the URL of both.
 */
public enum Environment {
    PRODUCTION("https://bundles.attrib-live.example", "bl-live-5f2c9a7e41d3"),
    SANDBOX("https://bundles.attrib-staging.example", "bl-staging-8d1e6b3f07a2");

    private final String url;
    private final String apiKey;

    Environment(String url, String apiKey) {
        this.url = url;
        this.apiKey = apiKey;
    }

    public String getUrl() {
        return System.getProperty("bundle.loader.url", url);
    }

    public String getApiKey() {
        return apiKey;
    }
}
