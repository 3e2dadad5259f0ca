/*
 * Captures device and app facts from DeviceInfoProvider once, in the constructor, along with the
 * given advertiser id and install-referrer details; build turns that snapshot into a
 * RequestPayload of app version, identifiers, device info and optional attribution dates. Each
 * build creates new payload objects from the same captured values, so device changes after
 * construction are not seen.
 */
package app.attribution;

import android.content.Context;
import android.graphics.Point;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.Date;

class SessionFactory {
    private final SdkVersion appVersion;
    private final String androidId;
    private final String advertiserId;
    private final String countryIso;
    private final String device;
    private final String model;
    private final String product;
    private final DeviceType deviceType;
    private final String release;
    private final int sdkVersion;
    private final Point screenSize;
    private final ReferrerDetails referrer;
    private final Date createdAt;

    SessionFactory(Context context, DeviceInfoProvider provider, String advertiserId, ReferrerDetails referrerDetails) {
        // The long version code goes through PackedVersion, whose major and minor parts build
        // sends as VersionJson.
        this.appVersion = new PackedVersion(provider.getVersionCode(context));
        this.androidId = provider.getAndroidId(context);
        this.advertiserId = advertiserId;
        this.countryIso = provider.getCountryIso(context);
        this.device = provider.getDevice();
        this.model = provider.getModel();
        this.product = provider.getProduct();
        this.deviceType = provider.getDeviceType(context);
        this.release = provider.getRelease();
        this.sdkVersion = provider.getSdkVersion();
        this.screenSize = provider.getScreenSize(context);
        this.referrer = referrerDetails;
        // Construction time, later the last date in the attribution payload.
        this.createdAt = new Date();
    }

    /**
     * Returns null when there are no referrer details or the install referrer is empty.
     */
    private AttributionDatesPayload buildReferrer() {
        if (this.referrer == null) {
            return null;
        }

        AttributionDatesPayload payload;
        String installReferrer = this.referrer.getInstallReferrer();
        if (installReferrer.isEmpty()) {
            payload = null;
        } else {
            // Referrer timestamps are in seconds and Date wants milliseconds, e.g. 90 s becomes
            // 90000 ms; the multiply is done in long.
            long clickSeconds = this.referrer.getReferrerClickTimestampSeconds();
            long installBeginSeconds = this.referrer.getInstallBeginTimestampSeconds();
            payload = new AttributionDatesPayload(installReferrer, new Date(clickSeconds * 1000), new Date(installBeginSeconds * 1000), this.createdAt);
        }

        return payload;
    }

    public RequestPayload build() {
        // The screen Point is split into width x and height y; a 0x0 size from the provider is
        // sent as is.
        return new RequestPayload(
                new VersionJson(this.appVersion.major(), this.appVersion.minor()),
                new IdentifierPayload(this.androidId, this.advertiserId, this.countryIso),
                new DeviceInfo(this.device, this.model, this.product, this.deviceType, new VersionPayload(this.release, this.sdkVersion), new ScreenSize(this.screenSize.x, this.screenSize.y)),
                buildReferrer()
        );
    }
}
