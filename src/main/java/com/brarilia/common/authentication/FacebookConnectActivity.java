/*
 * Runs the Facebook flow of its base template activity, either to sign in or to share, and turns
 * the outcome into an activity result. newInstanceForResult starts a sign-in whose result carries
 * the access token and, when present, the email. newInstanceOfShareOnFacebook starts a share with
 * a quote and an image URL. The overridden facebookRequest and facebookShare hooks each end by
 * setting a result and finishing. A loader dialog shown in onCreate stays up until one of them or
 * onPause dismisses it.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.facebookconnect.FBCFacebookTemplateActivity;
import com.brarilia.common.authentication.facebookconnect.FBFacebookUtils;
import com.brarilia.common.utils.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectActivity extends FBCFacebookTemplateActivity {

    private static final String TAG = FacebookConnectActivity.class.getSimpleName();

    public static final String FACEBOOK_TOKEN_EXTRA = "fb_token_extra";
    public static final String FACEBOOK_EMAIL_EXTRA = "fb__extra";

    private ProgressDialogUtil mProgressDialogUtil;

    public static void newInstanceForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FacebookConnectActivity.class);
        // False marks this launch as a sign-in rather than a share. The caller's onActivityResult
        // then receives RESULT_OK with FACEBOOK_TOKEN_EXTRA, or RESULT_CANCELED on cancel or
        // failure.
        intent.putExtra(SHARE_TO_FB_ACTION_EXTRA, false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Does nothing: setting title & content in Facebook's share content is deprecated in Graph API 2.9.
     * @param context - the context
     * @param title  - set title into facebook preview
     * @param description - set description into facebook preview
     * @deprecated - facebook has deprecated this. Please don't use it.
     */
    @Deprecated
    public static void newInstanceOfFacebookShareContent(Context context, String title, String description) {
        Log.w(TAG, "This method does nothing. Setting title & content in Facebook's ShareLinkContent is deprecated in Graph API 2.9.");
    }

    public static void newInstanceOfShareOnFacebook(Context context, String quote, String imageUrl) {
        Intent intent = new Intent(context, FacebookConnectActivity.class);
        intent.putExtra(SHARE_TO_FB_QUOTE_EXTRA, quote);
        intent.putExtra(SHARE_TO_FB_URL_EXTRA, imageUrl);
        // Started without a request code, so the result set by the share hooks never reaches the
        // caller; only the toasts report the outcome.
        intent.putExtra(SHARE_TO_FB_ACTION_EXTRA, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_loader_view);
        mProgressDialogUtil = new ProgressDialogUtil(this);
        mProgressDialogUtil.show(getString(R.string.connecting_with_facebook));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here also covers the share hooks, which finish without dismissing the dialog
        // themselves; finishing the activity leads to onPause.
        if (mProgressDialogUtil != null) {
            mProgressDialogUtil.dismiss();
        }
    }

    @Override
    protected void facebookRequestSuccessful(String fbAccessToken, JSONObject userData) {
        mProgressDialogUtil.dismiss();
        Intent intent = new Intent();
        intent.putExtra(FACEBOOK_TOKEN_EXTRA, fbAccessToken);
        try {
            // A reply without the email field throws JSONException, which is only logged, so the
            // result is still RESULT_OK and carries just the token.
            intent.putExtra(FACEBOOK_EMAIL_EXTRA, userData.getString(FBFacebookUtils.FB_EMAIL_PARAM));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void facebookRequestCanceled() {
        mProgressDialogUtil.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void facebookRequestFailed() {
        Log.d(TAG, "facebookRequestFailed");
        finishWithError();
    }

    @Override
    protected void facebookShareSuccessful(boolean success) {
        // The toast's message depends on the success flag, but RESULT_OK is set either way.
        Toast.makeText(this, success ? getString(R.string.post_to_facebook_success_message) : getString(R.string.post_to_facebook_error_message),
                Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void facebookShareFailed() {
        finishWithError();
    }

    @Override
    protected void facebookShareCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Shared by sign-in and share failures. It shows a short error toast and reports
     * RESULT_CANCELED, the same code a user cancel gives, so callers cannot tell the two apart by
     * result code.
     */
    private void finishWithError() {
        Log.d(TAG, "finishWithError");
        Toast.makeText(this, getString(R.string.fbc_request_error), Toast.LENGTH_SHORT).show();
        mProgressDialogUtil.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
