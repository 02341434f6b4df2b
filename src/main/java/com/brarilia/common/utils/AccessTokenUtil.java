/*
 * Resolves the access token for outgoing requests by trying sources in a fixed order. First it
 * asks a callback that the host app registers, then it uses the token held by ConnectClient, and
 * otherwise it returns null. The callback sits in a static field, so it must be set before
 * generateToken can use it, and it is shared by every caller in the process. The deprecated
 * overload adds a last fallback that builds a token string from device identifiers.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.database.Settings;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.connect.ConnectClient;
import com.brarilia.connect.model.OAuthToken;

public class AccessTokenUtil {

    private static final String TAG = AccessTokenUtil.class.getSimpleName();

    /**
     * Implemented by the host app to supply a long-lived token. An empty or null result is treated
     * as "no token", and the lookup moves on to ConnectClient.
     */
    public interface PermanentTokenCallback {
        String getPermanentToken();
    }

    /**
     * Static and package-visible. It stays null until setPermanentTokenCallback is called, and in
     * that state generateToken goes straight to the ConnectClient source.
     */
    static PermanentTokenCallback permanentTokenCallback;


    /**
     * This method stores a {@link PermanentTokenCallback} interface to be used when obtaining the
     * permanent token stored in the caller app
     */
    public static void setPermanentTokenCallback(PermanentTokenCallback permanentTokenCallback) {
        AccessTokenUtil.permanentTokenCallback = permanentTokenCallback;
    }

    /**
     * Returns the first non-empty token from the callback, then from ConnectClient's current
     * access token. It returns null when neither has one, so callers must handle null.
     */
    public static String generateToken() {
        if (permanentTokenCallback != null) {
            String newToken = permanentTokenCallback.getPermanentToken();
            if (!TextUtils.isEmpty(newToken)) {
                Log.d("AccessTokenUtils", "#### newToken obtained from permanent token callback");
                return newToken;
            }
        }

        // ConnectClient is only asked for a token after it reports itself initialized.
        if (isConnectClientInitialized()) {
            OAuthToken token = ConnectClient.getToken();
            if (token != null) {
                String accessToken = token.getAccessToken();
                if (!TextUtils.isEmpty(accessToken)) {
                    Log.d("AccessTokenUtils", "#### newToken obtained from connect client");
                    return accessToken;
                }
            }
        }

        return null;
    }


    /**
     * Any RuntimeException thrown by the initialization check is logged and treated as "not
     * initialized", so generateToken falls through to null instead of throwing.
     */
    private static boolean isConnectClientInitialized() {
        boolean isConnectInitialized = false;
        try {
            isConnectInitialized = ConnectClient.isInitialized();
        } catch (RuntimeException e) {
            Log.e(TAG, "isConnectClientInitialized check failed", e);
        }
        // Written at error level on every call, whatever the result.
        Log.e(TAG, "isConnectClientInitialized? " + isConnectInitialized);
        return isConnectInitialized;
    }


    /**
     * Same lookup as generateToken(), plus a fallback when no token is found. In that case it
     * returns "" if the hardware id is empty, or else a string built from device identifiers.
     */
    @Deprecated
    public static String generateToken(Context context, String appId) {
        String token = generateToken();
        if (token != null && !token.isEmpty()) {
            return token;

        } else {
            String uid = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);
            if (TextUtils.isEmpty(uid)) {
                return "";
            }
            // Builds "a-" followed by appId, the stored device id and the HashUtility.sha1 result
            // of the hardware id, joined with hyphens. For example, appId "x", device id "d" and a
            // hash "h" give "a-x-d-h".
            return String.format("a-%s-%s-%s", appId, Settings.readDeviceId(), HashUtility.sha1(uid));
        }
    }
}
