/*
 * Collects device, SIM, network and package details for this app. Most values come from static
 * methods that take a Context. Each one checks the permissions it needs and returns a fallback
 * ("", null or -1) instead of throwing when a permission or the package info is missing. An
 * instance takes a snapshot of the current network name and locale in its constructor and only
 * returns those stored values afterwards.
 */
package com.brarilia.common.utils;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brarilia.common.R;

import java.util.List;
import java.util.Locale;

public class DeviceInfo {
    public static final String PLATFORM = "android";

    /**
     * Set once in the constructor from getSsid(Context). It can be null or "" (see getSsid) and is
     * not refreshed when the network changes.
     */
    private String mSsid;
    private Locale mLocale;

    /**
     * Shared constant values. DEVICE_INFO_UNKNOWN is the build value that the manufacturer and
     * model getters map to null.
     */
    public class Const {
        public static final String DEVICE_INFO_UNKNOWN = "unknown";
        private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
        private static final int BATTERY_STATUS_UNKNOWN = -1;
    }

    /**
     * Both fields are captured here, so a DeviceInfo made before a network or language change goes
     * on reporting the old values.
     */
    public DeviceInfo(Context context) {
        mSsid = getSsid(context);
        mLocale = context.getResources().getConfiguration().locale;
    }

    /**
     * Returns null on API level 29 and above, when READ_PHONE_STATE is not granted, or when no
     * telephony service is available. Only below level 29 with the permission is the device id
     * read.
     */
    public static String getIMEI(Context context) {
        String imeiNo = null;
        //Requires that the calling app has the READ_PHONE_STATE permission
        if (android.os.Build.VERSION.SDK_INT < 29) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    imeiNo = telephonyManager.getDeviceId();
                }
            }
        }
        return imeiNo;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Gets the current device manufacturer
     * Requirements: none
     */
    public static String getDeviceManufacturer() {
        String result = android.os.Build.MANUFACTURER;
        // A build value of exactly "unknown" comes back as null, so callers see a single "no
        // value" case.
        if (DeviceInfo.Const.DEVICE_INFO_UNKNOWN.equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Gets the current device model
     * Requirements: none
     */
    public static String getDeviceModel() {
        String result = android.os.Build.MODEL;
        if (DeviceInfo.Const.DEVICE_INFO_UNKNOWN.equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Gets the device phone number from the SIM card
     * Requirements: Requires permission android.permission.READ_PHONE_STATE or android.permission.READ_SMS
     */
    public static String getDevicePhoneNumber(Context context) {
        // Either READ_PHONE_STATE or READ_SMS is enough. Only when both are missing does the
        // method return "" early.
        String result = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
                context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        result = phoneMgr.getLine1Number();
        return result;
    }

    /**
     * The SIM operator string is the country code (its first 3 digits) followed by the network
     * code. This method returns everything after the first 3 characters, so "12345" gives "45". A
     * null or shorter-than-3 string gives "", and so does a string of exactly 3 characters.
     */
    public static String getDeviceSimOperatorNetworkCode(Context context) {
        String result = "";
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorName = phoneMgr.getSimOperator();
        if (!(simOperatorName == null || simOperatorName.length() < 3)) {
            result = simOperatorName.substring(3);
        }
        return result;
    }

    /**
     * Returns the first 3 characters of the SIM operator string, so "12345" gives "123". A null or
     * shorter-than-3 value gives "".
     */
    public static String getDeviceSimOperatorCountryCode(Context context) {
        String result = "";
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorName = phoneMgr.getSimOperator();
        if (!(simOperatorName == null || simOperatorName.length() < 3)) {
            result = simOperatorName.substring(0, 3);
        }
        return result;
    }

    /**
     * Check if a device admin of this app's package is active.
     */
    public static boolean isDeviceAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isActive = false;
        // Compares by package name only. Any active admin component from this app's package
        // counts, whatever its class. A null or empty list leaves the result false.
        List<ComponentName> administratorList = devicePolicyManager.getActiveAdmins();
        if (administratorList != null && !administratorList.isEmpty()) {
            String packageName = context.getPackageName();
            for (ComponentName administrator : administratorList) {
                if (administrator.getPackageName().equals(packageName)) {
                    isActive = true;
                    break;
                }
            }
        }
        return isActive;
    }

    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Stays -1 when the app's own package info cannot be found, so callers can tell "unknown"
        // apart from a real version code.
        int versionCode = -1;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfo", "NameNotFoundException", e);
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    /**
     * Shared lookup for the version name and combined version methods. It returns null instead of
     * throwing when the package is not found.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfo", "getPackageInfo() NameNotFoundException", e);
        }
        return packageInfo;
    }

    public static String getApplicationVersion(Context context) {
        String applicationVersion = "";
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            // Joins the version name and version code with a dot, so name "2.1" and code 57 give
            // "2.1.57". Locale.US keeps the digits in ASCII whatever the device language.
            applicationVersion = String.format(Locale.US, "%s.%d", packageInfo.versionName, packageInfo.versionCode);
        }
        return applicationVersion;
    }

    public static String getOperatingSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Return the language code from the app resources.
     */
    public static String getLanguageCode(Context context) {
        return context.getString(R.string.LanguageCode);
    }

    /**
     * Returns ON if the app's device admin receiver is active and OFF otherwise.
     */
    public static String getDeviceAdminState(Context context) {
        // Maps isDeviceAdmin to the strings "ON" and "OFF".
        String state;
        if (isDeviceAdmin(context)) {
            state = "ON";
        } else {
            state = "OFF";
        }
        return state;
    }

    /**
     * Return values differ by case. It gives "" without ACCESS_NETWORK_STATE, null when there is
     * no active network or it is not connected, the operator name on mobile, and the network type
     * name for other network types.
     */
    private static String getSsid(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return null;
        }
        String ssid = null;
        if (activeNetworkInfo.isConnected()) {
            switch (activeNetworkInfo.getType()) {
                // On mobile data the carrier's network operator name is reported in place of an
                // SSID.
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    ssid = telephonyManager.getNetworkOperatorName();
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    //The application must also have the ACCESS_WIFI_STATE permission. Otherwise this method will never return actual ssid.
                    if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                        // From Android Q onward, without fine location permission, the result is
                        // "" instead of a Wi-Fi name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ssid = "";
                            break;
                        }
                        // A reported SSID of "Home" with its quotes ends up as Home, and an
                        // unquoted name is left as it is.
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        // strip the surrounding quotes from the SSID
                        ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("^\"|\"$", "");
                    } else {
                        ssid = "";
                    }
                    break;
                // Ethernet, VPN and other types report their type name, for example "ETHERNET".
                default:
                    ssid = activeNetworkInfo.getTypeName();
            }
        }
        return ssid;
    }

    public String getSsid() {
        return mSsid;
    }

    /**
     * Uses Locale.toString, which joins language and country with an underscore, for example
     * "en_US".
     */
    public String getLocale() {
        return mLocale.toString();
    }

    public Locale getLocaleObject() {
        return mLocale;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
