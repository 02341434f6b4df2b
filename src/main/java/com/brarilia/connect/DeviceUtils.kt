package com.brarilia.connect

import android.content.Context
import android.content.pm.PackageManager

internal fun getAppVersion(appContext: Context): String =
        try {
            // Gives versionName and versionCode joined by a dot, e.g. name 2.1 and code 45 give
            // "2.1.45".
            with(appContext.packageManager.getPackageInfo(appContext.packageName, 0)) {
                "${this?.versionName}.${this?.versionCode}"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            //ignore
            "unknown"
        }

internal fun getDeviceType(appContext: Context): String {
    // Verify the screen size. This method checks if the device is a tablet.
    return with(appContext.resources) {
        when {
            // Smallest width does not change with rotation, so a tablet stays "tablet" in
            // portrait.
            configuration.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "phone"
        }
    }
}
