// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served by
// Maven Central): registration with the push service. A registration id is made up on this device
// for the app and the sender ids, kept in its own preferences, and the same id is answered on
// later calls. No push service is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class GoogleCloudMessaging {
    private static final String PREFS_NAME = "com.google.android.gms.gcm.standin";
    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /** The registration id of this app for the sender ids; IOException when none is given. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || Arrays.asList(senderIds).contains("")) {
            throw new IOException("INVALID_SENDER");
        }
        String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            byte[] random = new byte[96];
            new SecureRandom().nextBytes(random);
            id = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
