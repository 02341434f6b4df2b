/*
 * Helpers around the installed app: they open an app's store page, choose store URI prefixes by
 * the installer of this app, check whether packages, content providers or started services exist,
 * read this app's versionCode, and enable or disable a component. Store choice rests on
 * getStoreName, whose installer package name is compared with the Google and Amazon store package
 * constants, with the Google Play web URL as the fallback. All methods are static and stateless;
 * each one reaches PackageManager or a system service through the given Context.
 */
package com.brarilia.common.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brarilia.common.R;

import java.util.List;

public class PackageUtilities {

    /**
     * The three link constants ending in "=" are prefixes to which a package name is appended
     * directly.
     */
    public static final String AMAZON_STORE_LINK = "amzn://apps/android?p=";
    public static final String AMAZON_STORE_TINY_LINK = "http://www.store-link.example/atda";
    public static final String GOOGLE_STORE_LINK = "market://details?id=";
    public static final String GOOGLE_STORE_TINY_LINK = "http://www.store-link.example/atd";
    public static final String GOOGLE_STORE_WEB_LINK = "http://play.google.com/store/apps/details?id=";

    /**
     * Installer package names as returned by getInstallerPackageName; the getStore methods compare
     * against them.
     */
    public static final String AMAZON_STORE = "com.amazon.venezia";
    public static final String GOOGLE_STORE = "com.android.vending";


    /**
     * utm_medium value placed in the referrer when launchStorePage is given a source.
     */
    private static final String CAMPAIGN_MEDIUM = "crosslink";


    private static final String TAG = "PackageUtilities";


    public static void launchStorePage(Context context, String packageName) {
        launchStorePage(context, packageName, null);
    }

    /**
     * Does nothing for an empty package name. With a source, the referrer is added already
     * percent-encoded: source "menu" yields &referrer=utm_source%3Dmenu%26utm_medium%3Dcrosslink,
     * so the single referrer value carries both utm pairs. The source itself is inserted without
     * further encoding.
     */
    public static void launchStorePage(Context context, String packageName, String source) {
        if (TextUtils.isEmpty(packageName)) return;

        String campaignSettings = "";
        if (!TextUtils.isEmpty(source)) {
            campaignSettings = "&referrer=utm_source%3D" + source + "%26" + "utm_medium%3D" + CAMPAIGN_MEDIUM;
        }

        try {
            Uri uri = Uri.parse(getStoreLink(context) + packageName + campaignSettings);
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityUtility.startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the store URI, a long toast is shown instead.
            Toast.makeText(context, context.getString(R.string.no_browser_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the installer package name of this app, which can be null when no store installed
     * it.
     */
    public static String getStoreName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String getStoreLink(Context context) {
        String storePackage = getStoreName(context);

        if (GOOGLE_STORE.equals(storePackage)) {
            return GOOGLE_STORE_LINK;
        } else if (AMAZON_STORE.equals(storePackage)) {
            return AMAZON_STORE_LINK;
        }

        return GOOGLE_STORE_WEB_LINK;
    }

    /**
     * Same mapping as getStoreLink, but the store-specific prefixes are returned only while that
     * installer package is still on the device. The unbraced if governs the whole if-else chain,
     * so an installed third-party installer and an absent installer both reach the web URL.
     */
    public static String getStorePage(Context context) {
        String installerPackageName = getStoreName(context);
        if (PackageUtilities.isPackageInstalled(context, installerPackageName))
            if (GOOGLE_STORE.equals(installerPackageName)) {
                return GOOGLE_STORE_LINK;
            } else if (AMAZON_STORE.equals(installerPackageName)) {
                return AMAZON_STORE_LINK;
            }
        // otherwise fall back to the Google Play web link
        return GOOGLE_STORE_WEB_LINK;
    }

    /**
     * Short-link variant; unlike getStoreLink, an unknown installer gets the Google short link and
     * not a web URL.
     */
    public static String getStorePageTinyUrl(Context context) {
        String storePackage = getStoreName(context);

        if (GOOGLE_STORE.equals(storePackage)) {
            return GOOGLE_STORE_TINY_LINK;
        } else if (AMAZON_STORE.equals(storePackage)) {
            return AMAZON_STORE_TINY_LINK;
        }

        return GOOGLE_STORE_TINY_LINK;
    }

    /**
     * Presence is decided only by whether getPackageInfo throws NameNotFoundException; the
     * returned info is discarded.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True only if the package declares a provider whose authority string equals the given one
     * exactly; an unknown package or a package without providers gives false.
     */
    public static boolean hasProvider(Context context, String packageName, String providerAuthority) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfoArray = packageInfo.providers;
            if (providerInfoArray == null) {
                return false;
            }
            for (ProviderInfo providerInfo : providerInfoArray) {
                if (providerAuthority.equals(providerInfo.authority)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return false;
    }

    /**
     * Matches by class-name suffix, so "SyncService" also matches a class named MySyncService.
     * Services that are only bound and not started are ignored.
     */
    public static boolean checkServiceIsRunning(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            if (runningService.started && runningService.service.getClassName().endsWith(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the versionCode of the calling package
     *
     * @param context the calling context
     * @return the versionCode, otherwise -1
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "couldn't get version code from own package");
        }

        return versionCode;
    }

    /**
     * The name is resolved as a class inside this app's package. Disabling, for example, a
     * launcher activity alias hides its icon, and enabling it shows the icon again. DONT_KILL_APP
     * keeps the running process alive across the change.
     */
    public static void toggleAppIconVisibility(Context context, String componentName, boolean display) {
        final ComponentName name = new ComponentName(context, componentName);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(name, display ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Log.i(TAG, String.format("toggle app icon visibility for [%s] to %s", name.getClassName(), display));
    }

    /**
     * Passes the fully qualified class name to the String overload.
     */
    public static void toggleAppIconVisibility(Context context, Class<?> componentClass, boolean display) {
        toggleAppIconVisibility(context, componentClass.getName(), display);
    }
}
