// Stand-in for Facebook's login dialog (FacebookActivity, started by LoginManager), which can't run
// here: it answers the login Intent with the result Intent LoginManager reads from it. The person logs
// in with an email and gets a new access token for the permissions asked (issued by StandInFacebook),
// or cancels.
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.StandInFacebook;

public final class StandInFacebookLogin {
    private StandInFacebookLogin() {
    }

    /** The person logs in as the account with this email (made on its first login); answer with RESULT_OK. */
    public static Intent logIn(Intent loginIntent, String email, String firstName, String lastName) {
        LoginClient.Request request = request(loginIntent);
        AccessToken token = StandInFacebook.issueToken(request.getApplicationId(), email, firstName, lastName,
                request.getPermissions());
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }

    /** The person closes the dialog; answer with RESULT_CANCELED. */
    public static Intent cancel(Intent loginIntent) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY,
                LoginClient.Result.createCancelResult(request(loginIntent), "User canceled log in."));
    }

    private static LoginClient.Request request(Intent loginIntent) {
        return loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }
}
