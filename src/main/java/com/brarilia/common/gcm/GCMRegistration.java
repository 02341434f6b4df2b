package com.brarilia.common.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.R;
import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.backend.oe.BaseResponse;
import com.brarilia.common.database.Settings;
import com.brarilia.common.utils.DeviceInfo;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets this device's push (GCM) registration id for the sender in R.string.gcm_sender_id, keeps
 * it in Settings and lets the backend know it.
 */
public class GCMRegistration {

    private static final String TAG = GCMRegistration.class.getSimpleName();

    private static GCMRegistration INSTANCE;

    public static synchronized GCMRegistration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GCMRegistration();
        }
        return INSTANCE;
    }

    /**
     * Runs in the background: a new registration id is asked for when none is stored or the app
     * version changed since, and the id is sent to the backend until the backend has taken it
     * (see Authentication#sendRegistrationIdToServer). responseListener may be null.
     */
    public void register(Context context, final Response.Listener<BaseResponse> responseListener) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int versionCode = DeviceInfo.getVersionCode(appContext);
                if (TextUtils.isEmpty(Settings.readGCMId()) || GeneralPrefs.getGCMLastVersionCode(appContext) != versionCode) {
                    try {
                        String registrationId = GoogleCloudMessaging.getInstance(appContext)
                                .register(appContext.getString(R.string.gcm_sender_id));
                        Settings.saveGCMId(registrationId);
                        GeneralPrefs.setGCMLastVersionCode(appContext, versionCode);
                        GeneralPrefs.setGcmRegistered(appContext, false);
                    } catch (IOException e) {
                        Log.e(TAG, "GCM registration failed", e);
                        return;
                    }
                }
                if (!GeneralPrefs.isGcmRegistered(appContext)) {
                    Authentication.sendRegistrationIdToServer(appContext, responseListener, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "sendRegistrationIdToServer failed", error);
                        }
                    });
                }
            }
        }).start();
    }
}
