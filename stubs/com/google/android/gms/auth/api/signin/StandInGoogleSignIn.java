// Stand-in for Google's sign-in screen (SignInHubActivity, started through
// GoogleSignInClient.getSignInIntent()) and for Google Play services' silent sign-in and token
// service (GoogleSignInClient.silentSignIn and GoogleAuthUtil.getToken, through the Robolectric
// shadows below); neither Google's servers nor Play services can be had here. The sign-in screen
// answers with the result Intent that GoogleSignIn.getSignedInAccountFromIntent reads: the account
// the person picked, signed in on the device from then on, with an id token issued to it (the same on
// each sign-in while it lasts), or a failure status. Silent sign-in gives
// the account signed in on the device, else SIGN_IN_REQUIRED. getToken issues an OAuth token, kept
// per account and scope, to accounts signed in here and refuses any other.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInGoogleSignIn {
    /** email -> account id, for the accounts signed in on this device */
    private static final Map<String, String> signedIn = new HashMap<>();
    /** email -> id token and its expiry (seconds) */
    private static final Map<String, String[]> idTokens = new HashMap<>();
    /** email + " " + scope -> OAuth token */
    private static final Map<String, String> tokens = new HashMap<>();
    /** the account last signed in on the device */
    private static GoogleSignInAccount deviceAccount;

    private StandInGoogleSignIn() {
    }

    /** The person picks this account on the sign-in screen; answer with RESULT_OK. */
    public static synchronized Intent signIn(String email, String displayName) {
        String id = signedIn.get(email);
        if (id == null) {
            id = String.valueOf(110000000000L + signedIn.size() + 1);
            signedIn.put(email, id);
        }
        long now = System.currentTimeMillis() / 1000;
        String[] idToken = idTokens.get(email);
        if (idToken == null || Long.parseLong(idToken[1]) <= now) {
            idToken = new String[] {UUID.randomUUID().toString().replace("-", ""), String.valueOf(now + 3600)};
            idTokens.put(email, idToken);
        }
        try {
            JSONObject account = new JSONObject().put("id", id).put("tokenId", idToken[0]).put("email", email)
                    .put("displayName", displayName).put("expirationTime", idToken[1])
                    .put("obfuscatedIdentifier", id)
                    .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"));
            deviceAccount = GoogleSignInAccount.zaa(account.toString());
            return new Intent().putExtra("googleSignInAccount", deviceAccount)
                    .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sign-in ends with this status code (GoogleSignInStatusCodes / CommonStatusCodes) and no account. */
    public static Intent fail(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    private static synchronized String token(Account account, String scope) throws GoogleAuthException {
        if (!signedIn.containsKey(account.name)) {
            throw new GoogleAuthException("BadAuthentication");
        }
        String key = account.name + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = "ya29." + UUID.randomUUID().toString().replace("-", "");
            tokens.put(key, token);
        }
        return token;
    }

    private static synchronized Task<GoogleSignInAccount> silentSignIn() {
        return deviceAccount != null ? Tasks.forResult(deviceAccount)
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
    }

    /** Play services' silent sign-in, answered by the stand-in. */
    @Implements(GoogleSignInClient.class)
    public static class ShadowGoogleSignInClient {
        @Implementation
        protected Task<GoogleSignInAccount> silentSignIn() {
            return StandInGoogleSignIn.silentSignIn();
        }
    }

    /** Play services' token service, answered by the stand-in. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
            return token(account, scope);
        }
    }
}
