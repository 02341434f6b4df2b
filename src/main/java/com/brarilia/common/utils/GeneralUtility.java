package com.brarilia.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtility {

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static String defaultString(final String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public static String defaultString(final String str, final String defaultStr) {
        return TextUtils.isEmpty(str) ? defaultStr : str;
    }

    public static String maskEmail(String email, int prefixLength, int suffixLength) {
        Pattern pattern = Pattern.compile("^(.{" + prefixLength + "})(.*)(.{" + suffixLength + "}@)");
        Matcher matcher = pattern.matcher(email);

        if (matcher.find()) {
            String maskedPart = matcher.group(2);
            String blank = new String(new char[maskedPart.length()]).replace('\u0000', '*');
            String maskedEmail = matcher.group(1) + blank + matcher.group(3);
            email = matcher.replaceFirst(maskedEmail);
        }
        return email;
    }
}
