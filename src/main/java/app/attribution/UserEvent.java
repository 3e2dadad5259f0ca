/*
 * A value object for a custom event, made of a name, three dimensions, a numeric value and a unit.
 * toPayload collects version, identity and device data through DeviceInfoProvider and combines
 * them with the event fields into an EventRequest ready to post. equals and hashCode compare all
 * six fields. toString gives a readable form used in debug logging.
 */
package app.attribution;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class UserEvent {
    private final String name;
    private final String dimension1;
    private final String dimension2;
    private final String dimension3;
    private final double value;
    private final MetricUnit unit;

    UserEvent(String name, String dimension1, String dimension2, String dimension3, double value, MetricUnit unit) {
        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
    }

    JsonSerializable toPayload(
        Context context,
        DeviceInfoProvider deviceInfo,
        String advertiserId,
        UUID sessionId,
        VersionProvider versionProvider
    ) {
        // The app version is decoded from the version code through PackedVersion, and the SDK
        // version comes from TrackerBase's default.
        SdkVersion version = new PackedVersion(deviceInfo.getVersionCode(context));
        SdkVersion defaultVersion = TrackerBase.defaultVersion();

        VersionInfo appVersion = new VersionInfo(version.major(), version.minor());
        VersionInfo sdkVersion = new VersionInfo(defaultVersion.major(), defaultVersion.minor());
        // Read at call time, so each publish attempt sends the bundle version current at that
        // moment.
        int bundleVersion = versionProvider.getVersion();

        // The session id comes from the attribution session info, so all events of one install
        // share it.
        DeviceIdentity user = new DeviceIdentity(
            deviceInfo.getAndroidId(context),
            advertiserId,
            deviceInfo.getCountryIso(context),
            deviceInfo.getLanguage(context),
            sessionId
        );
        EventDeviceInfo device = new EventDeviceInfo(
            deviceInfo.getConnectionType(context),
            new OsInfo(deviceInfo.getRelease(), deviceInfo.getSdkVersion())
        );
        // A new EventRequest and CustomEventPayload are built on every call, which gives each
        // attempt a fresh request id and happenedAt.
        return new EventRequest(
            appVersion,
            sdkVersion,
            bundleVersion,
            user,
            device,
            new CustomEventPayload(
                name,
                dimension1,
                dimension2,
                dimension3,
                value,
                unit
            )
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserEvent)) {
            return false;
        }

        UserEvent event = (UserEvent) obj;
        // name and every dimension must be non-null here, because equals is called on them
        // directly. value is compared with ==, so an event whose value is NaN never equals another
        // event.
        return name.equals(event.name) &&
                dimension1.equals(event.dimension1) &&
                dimension2.equals(event.dimension2) &&
                dimension3.equals(event.dimension3) &&
                value == event.value &&
                unit == event.unit;
    }

    @Override
    public int hashCode() {
        // value is the only non-object field here
        int valueCode;
        // Double.hashCode exists only from API level N. Older levels truncate the value instead,
        // so 2.2 and 2.7 both hash to 2 there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            valueCode = Double.hashCode(value);
        } else {
            valueCode = (int) value;
        }

        // As in equals, name and the dimensions must be non-null. Each field is folded in with the
        // usual multiply-by-31 scheme.
        int code = name.hashCode();
        code = 31 * code + dimension1.hashCode();
        code = 31 * code + dimension2.hashCode();
        code = 31 * code + dimension3.hashCode();
        code = 31 * code + valueCode;
        // A null unit hashes like "event", matching toString and the payload's default unit.
        code = 31 * code + (unit == null ? MetricUnit.DEFAULT_UNIT.hashCode() : unit.hashCode());
        return code;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[PublishableUserEvent ");
        builder.append(name);
        // Null or empty dimensions are left out. For example "purchase" with dimension1 "shop",
        // value 2.5 and a null unit prints "[PublishableUserEvent purchase, dimension1 = shop,
        // value = 2.5 event]".
        if (!StringUtils.isNullOrEmpty(dimension1)) {
            builder.append(", dimension1 = ");
            builder.append(dimension1);
        }
        if (!StringUtils.isNullOrEmpty(dimension2)) {
            builder.append(", dimension2 = ");
            builder.append(dimension2);
        }
        if (!StringUtils.isNullOrEmpty(dimension3)) {
            builder.append(", dimension3 = ");
            builder.append(dimension3);
        }
        builder.append(", value = ");
        builder.append(value);
        builder.append(" ");
        builder.append(unit == null ? MetricUnit.DEFAULT_UNIT : unit.toString());
        builder.append("]");
        return builder.toString();
    }
}
