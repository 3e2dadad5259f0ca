package app.attribution;

import android.content.Context;
import android.graphics.Point;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.Date;

/**
 * Reads all device values once at construction. Each build() call reuses them, including the fixed
 * createdAt.
 */
class SessionFactory {
    private final SdkVersion hardwareIds;
    private final String androidId;
    private final String appId;
    private final String countryIso;
    private final String device;
    private final String model;
    private final String product;
    private final DeviceType deviceType;
    private final String release;
    private final int sdkVersion;
    private final Point screenSize;
    private final ReferrerDetails session;
    private final Date createdAt;

    SessionFactory(Context context, DeviceInfoProvider provider, String appId, ReferrerDetails sessionRef) {
        this.hardwareIds = new PackedVersion(provider.getVersionCode(context));
        this.androidId = provider.getAndroidId(context);
        this.appId = appId;
        this.countryIso = provider.getCountryIso(context);
        this.device = provider.getDevice();
        this.model = provider.getModel();
        this.product = provider.getProduct();
        this.deviceType = provider.getDeviceType(context);
        this.release = provider.getRelease();
        this.sdkVersion = provider.getSdkVersion();
        this.screenSize = provider.getScreenSize(context);
        this.session = sessionRef;
        this.createdAt = new Date();
    }

    /**
     * Returns null when there is no session or its id is empty.
     */
    private AttributionDatesPayload buildSubscription() {
        ReferrerDetails info = this.session;
        if (info == null) {
            return null;
        }

        AttributionDatesPayload subscription;
        String id = info.getInstallReferrer();
        if (id.isEmpty()) {
            subscription = null;
        } else {
            long start = this.session.getReferrerClickTimestampSeconds();
            long end = this.session.getInstallBeginTimestampSeconds();
            // Values are multiplied by 1000 because Date takes milliseconds. Example: 1700000000
            // becomes 1700000000000.
            subscription = new AttributionDatesPayload(id, new Date(start * 1000), new Date(end * 1000), this.createdAt);
        }

        return subscription;
    }

    /**
     * The screen size may be 0x0 when no WindowManager was available.
     */
    public RequestPayload build() {
        return new RequestPayload(
                new VersionJson(this.hardwareIds.major(), this.hardwareIds.minor()),
                new IdentifierPayload(this.androidId, this.appId, this.countryIso),
                new DeviceInfo(this.device, this.model, this.product, this.deviceType, new VersionPayload(this.release, this.sdkVersion), new ScreenSize(this.screenSize.x, this.screenSize.y)),
                buildSubscription()
        );
    }
}
