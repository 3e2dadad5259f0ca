package app.attribution;

import java.util.Date;
import java.util.UUID;

/**
 * Adapts a parsed attribution response to SessionInfo. Each getter returns a field whose name
 * differs from the getter's, so callers read attribution data through session-style names.
 */
class AttributionResult implements SessionInfo {
    private final UUID ttl;
    private final int status;
    private final String type;
    private final OsInfo network;
    private final OsInfo fallbackNetwork;
    private final String campaignName;
    private final String adGroup;
    private final String clickToken;
    private final DeviceSpec campaign;
    private final Date clickDate;
    private final int attributionWindow;

    /**
     * campaign is null when the response had no recruiter. clickDate is stored as the reference
     * passed in.
     */
    AttributionResult(UUID ttl, int status, String type, OsInfo network, OsInfo fallbackNetwork, String campaignName, String adGroup, String clickToken, DeviceSpec campaign, Date clickDate, int attributionWindow) {
        this.ttl = ttl;
        this.status = status;
        this.type = type;
        this.network = network;
        this.fallbackNetwork = fallbackNetwork;
        this.campaignName = campaignName;
        this.adGroup = adGroup;
        this.clickToken = clickToken;
        this.campaign = campaign;
        this.clickDate = clickDate;
        this.attributionWindow = attributionWindow;
    }

    @Override
    public int getAppVersion() {
        // Returns the attribution window, not an app version.
        return attributionWindow;
    }

    @Override
    public DeviceSpec getDeviceSpec() {
        return campaign;
    }

    @Override
    public UUID getSessionId() {
        return ttl;
    }

    @Override
    public String getAppId() {
        return adGroup;
    }

    @Override
    public OsInfo getOs() {
        return network;
    }

    @Override
    public OsInfo getPlatform() {
        return fallbackNetwork;
    }

    @Override
    public Date getTimestamp() {
        return clickDate;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getSessionCount() {
        // Returns the attribution id that the fetcher passes in as status.
        return status;
    }

    @Override
    public String getUserAgent() {
        return campaignName;
    }

    @Override
    public String getLocale() {
        return clickToken;
    }

    /**
     * DeviceSpec view of a recruiter campaign: the manufacturer is the campaign id and the model
     * name is the campaign name.
     */
    static class Campaign implements DeviceSpec {
        private final String campaignName;
        private final String campaignId;

        Campaign(String campaignName, String campaignId) {
            this.campaignName = campaignName;
            this.campaignId = campaignId;
        }

        @Override
        public String getManufacturer() {
            return campaignId;
        }

        @Override
        public String getModelName() {
            return campaignName;
        }

    }

    /**
     * OsInfo view of a network: the name is the network name and the version code is the network
     * id.
     */
    static class Network implements OsInfo {
        private final int networkId;
        private final String networkName;

        Network(int networkId, String networkName) {
            this.networkId = networkId;
            this.networkName = networkName;
        }

        @Override
        public String getName() {
            return networkName;
        }

        @Override
        public int getVersionCode() {
            return networkId;
        }
    }
}
