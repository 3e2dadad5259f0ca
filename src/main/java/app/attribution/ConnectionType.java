/*
 * Lists network interface kinds, each with the lowercase label that toString returns.
 */
package app.attribution;

/**
 * Network interface type
 */
enum ConnectionType {
    OFFLINE("offline"), BLUETOOTH("bluetooth"), ETHERNET("ethernet"), CELLULAR_UNKNOWN("cellular_unknown"), CELLULAR_2G("cellular_2g"), CELLULAR_3G("cellular_3g"), CELLULAR_4G("cellular_4g"), CELLULAR_5G("cellular_5g"), VPN("vpn"), WIFI("wifi"), UNKNOWN("unknown");

    private final String type;

    ConnectionType(String type) {
        this.type = type;
    }

    /**
     * Printing the enum gives the label, so CELLULAR_4G prints "cellular_4g" rather than its
     * constant name.
     */
    @Override
    public String toString() {
        return type;
    }
}
