package bundle.loader;

/**
 * Settings of one {@link BundleLoader#start} call: the server environment and, for SANDBOX only,
 * an advertiser id that replaces the device's.
 */
public class BundleOptions {
    private final Environment environment;
    private final String testAdvertiserId;

    public BundleOptions(Environment environment, String testAdvertiserId) {
        this.environment = environment;
        this.testAdvertiserId = testAdvertiserId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getTestAdvertiserId() {
        return testAdvertiserId;
    }
}
