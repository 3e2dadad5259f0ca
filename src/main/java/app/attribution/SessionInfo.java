/*
 * Read-only view of one session: ids, time, type, count, user agent, locale, OS and platform info,
 * device spec and app version; getOs and getPlatform share the nested OsInfo shape.
 */
package app.attribution;

import java.util.Date;
import java.util.UUID;

public interface SessionInfo {

    public UUID getSessionId();
    public String getAppId();
    public Date getTimestamp();
    public String getType();

    public int getSessionCount();

    public String getUserAgent();
    public String getLocale();

    public OsInfo getOs();
    public OsInfo getPlatform();

    interface DeviceSpec {

        public String getModelName();
        public String getManufacturer();
    }

    interface OsInfo {
        public String getName();
        public int getVersionCode();
    }

    public DeviceSpec getDeviceSpec();
    public int getAppVersion();
}
