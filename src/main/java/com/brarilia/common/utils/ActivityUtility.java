package com.brarilia.common.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts activities for the library's code.
 */
public class ActivityUtility {

    /**
     * Throws ActivityNotFoundException when nothing handles the intent.
     */
    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
