/*
 * Finds which app and screen are in the foreground by trying two sources in a fixed order. With
 * usage access granted it tries recent usage stats first and then the running-process list.
 * Without it, it tries the process list first and then the top running task. Each source returns
 * null when it finds nothing, which lets the next one run, and the combined result is never null:
 * it falls back to an empty package and class. Results from the process list and usage stats pass
 * through getEnhancedAppInfo, which fills in the screen name saved through the static setter when
 * this app or the Play Store is in front.
 */
package com.brarilia.common.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ForegroundAppInfoUtility {
    /**
     * Static and shared by all instances. Set through saveCurrentBrariliaClassName and used as the
     * class name when this app or the Play Store is reported.
     */
    private static String sCurrentBrariliaClassName = "";

    /**
     * System services and this app's package name, resolved once in the constructor and used by
     * the inner getter classes.
     */
    private final ActivityManager mActivityManager;
    private final PackageManager mPackageManager;
    private final String mBrariliaPackageName;
    private AppOpsManager mAppOpsManager;
    private UsageStatsManager mUsageStatsManager;

    /**
     * Three getter strategies that share one getAppInfo signature, so getAppInfoByOrder can chain
     * any two of them.
     */
    private final AppInfoGetter mAppInfoGetter;
    private final OldAppInfoGetter mOldAppInfoGetter;
    private final AppInfoGetterUsingUsageAccess mAppInfoGetterUsingUsageAccess;

    /**
     * Takes the first running process of foreground importance. A list without one gives null
     * through getEnhancedAppInfo, which lets the next getter run.
     */
    private class AppInfoGetter {
        /**
         * The process name of the first foreground-importance process is used as its package name.
         */
        public ForegroundAppInfo getAppInfo() {
            List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
            String packageName = "";
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                    if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        packageName = procInfo.processName;
                        break;
                    }
                }
            }

            return getEnhancedAppInfo(packageName);
        }
    }

    /**
     * Reads the top activity of the first running task. This gives the real activity class name
     * and skips getEnhancedAppInfo. A SecurityException or an empty task list gives null.
     */
    private class OldAppInfoGetter extends AppInfoGetter {
        public ForegroundAppInfo getAppInfo() {
            try {
                List<ActivityManager.RunningTaskInfo> procList = mActivityManager.getRunningTasks(1);
                if (procList != null && !procList.isEmpty()) {
                    ComponentName componentName = procList.get(0).topActivity;
                    return new ForegroundAppInfo(componentName.getPackageName(), componentName.getClassName());
                }
            } catch (SecurityException e) {
            }

            return null;
        }
    }

    /**
     * Looks at usage stats from the last 10 seconds and picks the package with the latest
     * last-used time.
     */
    private class AppInfoGetterUsingUsageAccess extends AppInfoGetter {
        public ForegroundAppInfo getAppInfo() {
            String packageName = "";

            long currentTime = System.currentTimeMillis();
            // The window is 1000 * 10 ms, that is 10 seconds before now. If nothing was used in
            // that span the list is empty, the package stays "" and the result is null.
            List<UsageStats> statsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 10, currentTime);
            if (statsList != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : statsList) {
                    // Keyed by last-used time. When two entries share the same time, the later one
                    // in the list replaces the earlier one.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }

            return getEnhancedAppInfo(packageName);
        }
    }

    /**
     * Immutable pair of a package name and an activity class name. Either can be "", meaning not
     * known.
     */
    public static class ForegroundAppInfo {
        private String mForegroundPackageName;
        private String mForegroundClassName;

        public ForegroundAppInfo(String packageName, String className) {
            mForegroundPackageName = packageName;
            mForegroundClassName = className;
        }

        /**
         * Same as the two-argument constructor called with two empty strings.
         */
        public ForegroundAppInfo() {
            mForegroundPackageName = "";
            mForegroundClassName = "";
        }

        public String getPackageName() {
            return mForegroundPackageName;
        }

        public String getClassName() {
            return mForegroundClassName;
        }
    }

    /**
     * All three getters are built here. Whether mAppOpsManager and mUsageStatsManager are usable
     * is only tested when hasUsageAccess or the usage-stats getter runs.
     */
    public ForegroundAppInfoUtility(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = context.getPackageManager();
        mAppOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        mBrariliaPackageName = context.getPackageName();

        mOldAppInfoGetter = new OldAppInfoGetter();
        mAppInfoGetter = new AppInfoGetter();
        mAppInfoGetterUsingUsageAccess = new AppInfoGetterUsingUsageAccess();
    }

    /**
     * Always true, so needToRequestUsageAccess simply reduces to !hasUsageAccess() and the
     * usage-stats path depends only on the permission.
     */
    public boolean requireUsageAccess() {
        return true;
    }

    public static void saveCurrentBrariliaClassName(String className) {
        sCurrentBrariliaClassName = className;
    }

    public boolean needToRequestUsageAccess() {
        if (requireUsageAccess()) {
            return !hasUsageAccess();
        } else {
            return false;
        }
    }

    /**
     * Reads the app-op mode for this app's own uid and package. Only MODE_ALLOWED counts as
     * granted, so a default or ignored mode gives false, as does a package that is not found.
     */
    public boolean hasUsageAccess() {
        boolean granted = false;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(mBrariliaPackageName, 0);
            int mode = mAppOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e){}

        return granted;
    }


    /**
     * Chooses the getter order from the current permission state on each call, so granting usage
     * access takes effect on the next call without a new instance.
     */
    public ForegroundAppInfo getForegroundAppInfo() {
        if (requireUsageAccess() && hasUsageAccess()) {
            return getAppInfoByOrder(mAppInfoGetterUsingUsageAccess, mAppInfoGetter);
        } else {
            return getAppInfoByOrder(mAppInfoGetter, mOldAppInfoGetter);
        }
    }

    /**
     * The second getter runs only when the first returns null. If both fail, an empty
     * ForegroundAppInfo is returned, so callers never get null.
     */
    private ForegroundAppInfo getAppInfoByOrder(AppInfoGetter firstInOrder, AppInfoGetter secondInOrder) {
        ForegroundAppInfo foregroundApp = firstInOrder.getAppInfo();
        if (foregroundApp == null) {
            foregroundApp = secondInOrder.getAppInfo();
        }

        if (foregroundApp == null) {
            foregroundApp = new ForegroundAppInfo("", "");
        }

        return foregroundApp;
    }

    /**
     * An empty package name gives null, which tells getAppInfoByOrder to try the next getter.
     */
    private ForegroundAppInfo getEnhancedAppInfo(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            String className = "";

            // Package names are compared without regard to case. For this app, the class name is
            // the saved screen name, or "" if none has been saved.
            if (packageName.equalsIgnoreCase(mBrariliaPackageName)) {
                className = sCurrentBrariliaClassName;
            }

            // When the Play Store is reported and a screen name is saved, both the package and the
            // class are replaced with this app's values. With no saved name, the Play Store
            // package is returned with an empty class.
            if (packageName.equalsIgnoreCase(PackageUtilities.GOOGLE_STORE)) {
                // Play Store reported while an Brarilia screen is tracked: report the Brarilia screen instead
                if (!TextUtils.isEmpty(sCurrentBrariliaClassName)) {
                    className = sCurrentBrariliaClassName;
                    packageName = mBrariliaPackageName;
                }
            }

            return new ForegroundAppInfo(packageName, className);
        }
        return null;
    }
}
