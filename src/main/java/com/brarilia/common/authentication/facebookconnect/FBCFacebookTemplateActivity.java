/*
 * Base activity that runs a Facebook login and then either fetches the user's profile fields or
 * shares a link. It reports each outcome through abstract hooks that subclasses implement.
 * onCreate registers both the login callback and the share callback on one CallbackManager, starts
 * token and profile tracking, reads the share extras, and starts loginWithFacebook on first
 * creation only. The mIsPostToWallRequest flag picks between the share path and the profile path,
 * both when a token is already cached and after a fresh login. onActivityResult must forward to
 * the CallbackManager, or neither the login dialog nor the share dialog delivers its callback.
 */
package com.brarilia.common.authentication.facebookconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FBCFacebookTemplateActivity extends BaseFragmentActivity {
    private static final String PROFILE_READ = "public_profile";
    private static final String EMAIL_READ = "email";
    private static final String BIRTHDAY_READ = "user_birthday";
    private static final String FB_GRAPH_FIELDS = "fields";
    protected static final String EXTRA_STARTED_AUTOMATICALLY = "extra_started_automatically";
    private static String TAG = FBCFacebookTemplateActivity.class.getSimpleName();
    private CallbackManager mCallbackManager;
    private AccessTokenTracker mAccessTokenTracker;
    private ProfileTracker mProfileTracker;
    private ShareDialog mShareDialog;
    /**
     * Set from ShareDialog.canShow each time a share starts. mShareCallback also reads it to
     * decide how to treat a null result.
     */
    private boolean mCanPresentShareDialog;
    /**
     * Routes to sharing instead of the profile request. It starts from SHARE_TO_FB_ACTION_EXTRA
     * and is forced true by shareLinkContentToFbWall.
     */
    private boolean mIsPostToWallRequest = false;
    private String mQuoteToShare;
    private String mUrlToShare;
    protected static final String SHARE_TO_FB_ACTION_EXTRA = "share_action";
    protected static final String SHARE_TO_FB_QUOTE_EXTRA = "quote_extra";
    protected static final String SHARE_TO_FB_URL_EXTRA = "url_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
            }
        };
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null new token is ignored here. The token is cleared explicitly in
                // getUserDetails when the profile request fails.
                if (currentAccessToken != null) {
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                }
            }
        };

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Success Facebook login " + loginResult.getAccessToken().toString());
                // After login the flag picks the path. The profile path reads the token from
                // AccessToken.getCurrentAccessToken, not from loginResult.
                if (!mIsPostToWallRequest) {
                    getUserDetails(AccessToken.getCurrentAccessToken());
                } else {
                    Log.i(TAG, "Continue with post link");
                    shareLinkContentToFbWall();
                }
            }

            @Override
            public void onCancel() {
                facebookRequestCanceled();
            }

            @Override
            public void onError(FacebookException exception) {
                // Only FacebookAuthorizationException leads to facebookRequestFailed. Other
                // exception types call no hook.
                if (exception instanceof FacebookAuthorizationException) {
                    facebookRequestFailed();
                }
            }
        });
        mShareDialog = new ShareDialog(this);
        // The share dialog uses the same CallbackManager, so its results also arrive through
        // onActivityResult.
        mShareDialog.registerCallback(mCallbackManager, mShareCallback);
        mAccessTokenTracker.startTracking();
        mProfileTracker.startTracking();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(SHARE_TO_FB_QUOTE_EXTRA)) {
                mQuoteToShare = extras.getString(SHARE_TO_FB_QUOTE_EXTRA);
            }
            if (extras.containsKey(SHARE_TO_FB_URL_EXTRA)) {
                mUrlToShare = extras.getString(SHARE_TO_FB_URL_EXTRA);
            }
            if (extras.containsKey(SHARE_TO_FB_ACTION_EXTRA)) {
                mIsPostToWallRequest = extras.getBoolean(SHARE_TO_FB_ACTION_EXTRA);
            }
        }
        // A null bundle means this is the first creation. On recreation the login is not started
        // again. The value stored in onSaveInstanceState is never read; only whether the bundle is
        // null matters.
        boolean startedAutomatically = (savedInstanceState == null);
        if (startedAutomatically) {
            loginWithFacebook();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        outState.putBoolean(EXTRA_STARTED_AUTOMATICALLY, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, LoginManager and ShareDialog results would never reach their
        // callbacks.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the trackers here ends their change notifications once the activity is
        // destroyed.
        mProfileTracker.stopTracking();
        mAccessTokenTracker.stopTracking();
    }


    /**
     * With a cached token the login dialog is skipped and the code goes straight to sharing or the
     * profile request. Without one it requests read permissions, and the flow continues in the
     * login callback's onSuccess.
     */
    protected void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.i(TAG, "Facebook accessToken present");
            if (mIsPostToWallRequest) {
                shareLinkContentToFbWall();
            } else {
                getUserDetails(accessToken);
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList(PROFILE_READ, EMAIL_READ, BIRTHDAY_READ));
        }
    }

    private void getUserDetails(final AccessToken accessToken) {
        // Requests the "me" Graph object limited to the fields in READ_PERMISSIONS. Success
        // requires a non-empty email.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // getString throws JSONException when the response has no email field, which
                    // leads to the failure path below.
                    final String email = object == null ? null : object.getString(FBFacebookUtils.FB_EMAIL_PARAM);

                    if (!TextUtils.isEmpty(email)) {
                        Log.d(TAG, "sending data to requester");
                        // Passes the current token string and the whole JSON response, so
                        // subclasses can read the name, id and birthday fields.
                        facebookRequestSuccessful(AccessToken.getCurrentAccessToken().getToken(), object);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing GraphResponse: ", e);
                }
                // Every failure case reaches this point: a null response, an empty email or a
                // parse error. Clearing the token makes the next loginWithFacebook show the login
                // dialog instead of reusing the token.
                AccessToken.setCurrentAccessToken(null);
                facebookRequestFailed();
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString(FB_GRAPH_FIELDS, FBFacebookUtils.READ_PERMISSIONS);
        request.setParameters(parameters);
        request.executeAsync();
    }

    protected void disconnectFromFacebook() {
        LoginManager.getInstance().logOut();
    }

    public void shareLinkContentToFbWall() {
        mCanPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        // Setting the flag also routes any later login success in this activity to sharing.
        mIsPostToWallRequest = true;
        postToFbWall();
    }

    private void postToFbWall() {
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setQuote(mQuoteToShare)
                .setContentUrl(Uri.parse(mUrlToShare))
                .build();
        // Uses the dialog when it can show link content. Otherwise it shares directly through
        // ShareApi, but only if a profile is cached. With neither, nothing is shared and no hook
        // is called.
        if (mCanPresentShareDialog) {
            mShareDialog.show(linkContent);
        } else if (profile != null) {
            ShareApi.share(linkContent, mShareCallback);
        }
    }

    protected abstract void facebookRequestSuccessful(String authToken, JSONObject userData);

    protected abstract void facebookRequestCanceled();

    protected abstract void facebookRequestFailed();


    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel()");
            facebookShareCanceled();
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "onError() called with: error = [" + error + "]");
            facebookShareFailed();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "onSuccess()");

            // On the dialog path a null result reports false. The ShareApi path always reports
            // true.
            if (mCanPresentShareDialog) {
                if (result != null) {
                    facebookShareSuccessful(true);
                } else {
                    facebookShareSuccessful(false);
                }
            } else {
                facebookShareSuccessful(true);
            }
        }
    };

    protected abstract void facebookShareSuccessful(boolean success);

    protected abstract void facebookShareCanceled();

    protected abstract void facebookShareFailed();
}
