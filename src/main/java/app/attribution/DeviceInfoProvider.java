/*
 * Reads device, app, locale, country, network and screen facts from Android system services,
 * choosing older or newer platform APIs by Build.VERSION.SDK_INT. One shared instance is exposed;
 * it keeps no state, so each getter queries the system afresh. Several lookups return a neutral
 * value instead of throwing: 0 for an unknown version code, null for a missing country or
 * language, UNKNOWN for the connection type and a 0x0 point without a window service.
 */
package app.attribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DeviceInfoProvider {
    /**
     * Created when the class loads; with no fields it can be shared across threads without
     * locking.
     */
    private final static DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns locales in preference order: before API 24 only Configuration.locale exists, from 24
     * each LocaleList entry is copied, so the list can be empty.
     */
    private List<Locale> getLocales(Context context) {
        List<Locale> locales = new ArrayList<>();
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locales.add(config.locale);
        } else {
            LocaleList configLocales = config.getLocales();
            for (int i = 0; i < configLocales.size(); ++i) {
                locales.add(configLocales.get(i));
            }
        }
        return locales;
    }

    /**
     * Buckets the telephony network type into a cellular generation, e.g. NETWORK_TYPE_HSPAP gives
     * CELLULAR_3G; no TelephonyManager or an unlisted type such as NETWORK_TYPE_UNKNOWN gives
     * CELLULAR_UNKNOWN.
     */
    private ConnectionType getCellularType(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return ConnectionType.CELLULAR_UNKNOWN;
        }

        switch (telephony.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionType.CELLULAR_2G;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionType.CELLULAR_3G;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.CELLULAR_4G;

            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionType.CELLULAR_5G;

            default:
                return ConnectionType.CELLULAR_UNKNOWN;
        }
    }

    String getModel() {
        return Build.MODEL;
    }

    /**
     * Can return null when the setting is absent; the lint suppression covers reading a
     * hardware-tied id.
     */
    @SuppressLint("HardwareIds")
    String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the app's own version code: the 64-bit getLongVersionCode from API 28, the
     * deprecated int field before that, and 0 when the package lookup fails.
     */
    @SuppressWarnings("deprecation")
    long getVersionCode(Context context) {
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
          packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
          // we ignore this
        }

        if (packageInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        }

        return 0;
    }

    String getDevice() {
        return Build.DEVICE;
    }

    /**
     * Before API 23 the legacy NetworkInfo type decides, and only there can a disconnected network
     * yield OFFLINE; from 23 the active network's transports are tested in a fixed order and the
     * first match wins. Any RuntimeException from the system service becomes UNKNOWN.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    ConnectionType getConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return ConnectionType.UNKNOWN;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    return ConnectionType.UNKNOWN;
                }
                if (!info.isConnected()) {
                    return ConnectionType.OFFLINE;
                }

                // All mobile subtypes, including DUN, HIPRI, MMS and SUPL, resolve to a generation
                // through getCellularType.
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_ETHERNET:
                        return ConnectionType.ETHERNET;

                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        return getCellularType(context);

                    case ConnectivityManager.TYPE_WIFI:
                        return ConnectionType.WIFI;

                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return ConnectionType.BLUETOOTH;

                    case ConnectivityManager.TYPE_VPN:
                        return ConnectionType.VPN;

                    case ConnectivityManager.TYPE_DUMMY:
                    default:
                        return ConnectionType.UNKNOWN;
                }
            }

            // From API 23 a null active Network, as when nothing is connected, is reported as
            // UNKNOWN rather than OFFLINE.
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return ConnectionType.UNKNOWN;
            }

            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return ConnectionType.UNKNOWN;
            }

            // The check order matters: a network reporting both cellular and VPN transports
            // returns a cellular type, never VPN.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return getCellularType(context);
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return ConnectionType.WIFI;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return ConnectionType.BLUETOOTH;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return ConnectionType.ETHERNET;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return ConnectionType.VPN;
            }

            return ConnectionType.UNKNOWN;
        } catch (RuntimeException exception) {}

        return ConnectionType.UNKNOWN;
    }

    String getProduct() {
        return Build.PRODUCT;
    }

    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the device language, e.g. "de"
     * becomes "DE"; no TelephonyManager or an empty code both give null.
     */
    String getCountryIso(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String iso = null;
        if (telephony != null) {
            iso = telephony.getNetworkCountryIso();
        }

        if (!StringUtils.isNullOrEmpty(iso)) {
            iso = iso.toUpperCase(Locale.ROOT);
        } else {
            iso = null;
        }

        return iso;
    }

    String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the lower-cased language of the first, most preferred locale, or null when there is
     * no locale or its language is empty.
     */
    String getLanguage(Context context) {
        List<Locale> locales = getLocales(context);

        if (locales.isEmpty()) {
            return null;
        }

        String language = locales.get(0).getLanguage();

        if (!StringUtils.isNullOrEmpty(language)) {
            language = language.toLowerCase();
        } else {
            language = null;
        }
        return language;
    }

    /**
     * true from the boolean resource means TABLET, false PHONE; a missing resource makes
     * getBoolean throw Resources.NotFoundException.
     */
    DeviceType getDeviceType(Context context) {
      return context.getResources().getBoolean(ResourceIds.isTablet) ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * Gives pixels of the default display: getRealSize from API 17 includes system decorations
     * such as the navigation bar, while getSize before 17 excludes them.
     */
    Point getScreenSize(Context context) {
        Point size = new Point(0, 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return size;
        }
        int sdk = Build.VERSION.SDK_INT;
        Display display = wm.getDefaultDisplay();

        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        return size;
    }
}
