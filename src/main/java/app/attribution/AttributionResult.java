/*
 * Holds one parsed attribution reply and exposes it through the SessionInfo getters, several of
 * which return a field of a different meaning. getOs gives the channel, getPlatform the network,
 * getUserAgent the sub id, getLocale the ad set id and getAppId the sub app id. All fields are
 * final and set once in the constructor.
 */
package app.attribution;

import java.util.Date;
import java.util.UUID;

class AttributionResult implements SessionInfo {
    private final UUID userId;
    private final int attributionId;
    private final String type;
    /**
     * In AttributionFetcher this and network are built as Network, so getName returns the name and
     * getVersionCode returns the numeric id.
     */
    private final OsInfo channel;
    private final OsInfo network;
    private final String subId;
    private final String subAppId;
    private final String adSetId;
    private final DeviceSpec recruiter;
    private final Date attributedAt;
    private final int appInstallCount;

    /**
     * recruiter is null when the response had none. attributedAt is stored as the reference passed
     * in.
     */
    AttributionResult(UUID userId, int attributionId, String type, OsInfo channel, OsInfo network, String subId, String subAppId, String adSetId, DeviceSpec recruiter, Date attributedAt, int appInstallCount) {
        this.userId = userId;
        this.attributionId = attributionId;
        this.type = type;
        this.channel = channel;
        this.network = network;
        this.subId = subId;
        this.subAppId = subAppId;
        this.adSetId = adSetId;
        this.recruiter = recruiter;
        this.attributedAt = attributedAt;
        this.appInstallCount = appInstallCount;
    }

    @Override
    public int getAppVersion() {
        // Returns the user's app install count, not an app version.
        return appInstallCount;
    }

    @Override
    public DeviceSpec getDeviceSpec() {
        // Null when the reply had no recruiter. Otherwise a Campaign whose getManufacturer is the
        // client id.
        return recruiter;
    }

    @Override
    public UUID getSessionId() {
        // The session id is the attributed user's UUID.
        return userId;
    }

    @Override
    public String getAppId() {
        // Returns the sub app id, not a package or application id.
        return subAppId;
    }

    @Override
    public OsInfo getOs() {
        // The OS slot carries the attribution channel.
        return channel;
    }

    @Override
    public OsInfo getPlatform() {
        // The platform slot carries the attribution network.
        return network;
    }

    @Override
    public Date getTimestamp() {
        return attributedAt;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getSessionCount() {
        // Returns the attribution id, not a session count.
        return attributionId;
    }

    @Override
    public String getUserAgent() {
        // The user agent slot carries the attribution sub id.
        return subId;
    }

    @Override
    public String getLocale() {
        // The locale slot carries the ad set id.
        return adSetId;
    }

    /**
     * DeviceSpec view of a recruiter campaign: the manufacturer is the recruiter's client id and
     * the model name its advertiser id.
     */
    static class Campaign implements DeviceSpec {
        private final String advertiserId;
        private final String clientId;

        Campaign(String advertiserId, String clientId) {
            this.advertiserId = advertiserId;
            this.clientId = clientId;
        }

        @Override
        public String getManufacturer() {
            return clientId;
        }

        @Override
        public String getModelName() {
            return advertiserId;
        }

    }

    /**
     * OsInfo view of a channel or network. getName is its name and getVersionCode is its numeric
     * id, so an id of 7 comes back as version code 7.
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
