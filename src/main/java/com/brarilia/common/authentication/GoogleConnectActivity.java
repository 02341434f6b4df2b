/*
 * Runs the Google sign-in flow of its parent template with a server client id read from the
 * launching intent, then hands the outcome back to the caller through setResult. On success the
 * result is RESULT_OK, with the token and email as extras. On failure it shows a toast and returns
 * RESULT_CANCELED. onCreate reads the client id before calling super.onCreate, because the
 * parent's onCreate calls getServerClientId while building the sign-in client.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.googleconnect.GoogleConnectTemplateActivity;
import com.brarilia.common.utils.ProgressDialogUtil;

public class GoogleConnectActivity extends GoogleConnectTemplateActivity {
	private static final String TAG = GoogleConnectActivity.class.getSimpleName();
	public static final String GOOGLE_TOKEN_EXTRA = "extra_google_token";
	public static final String GOOGLE_EMAIL_EXTRA = "extra_google_email";
	private static final String REQUEST_CODE_EXTRA = "extra_request_code";
	private static final String SERVER_CLIENT_ID_EXTRA = "extra_client_id";
	private ProgressDialogUtil mProgressDialogUtil;
	private String clientId = null;

	/**
	 * The caller receives the result in its own onActivityResult under the same request_code it
	 * passes here.
	 */
	public static void newInstanceForResult(Activity activity, String serverClientId, int request_code) {
		Intent i = new Intent(activity, GoogleConnectActivity.class);
		i.putExtra(SERVER_CLIENT_ID_EXTRA, serverClientId);
		i.putExtra(REQUEST_CODE_EXTRA, request_code);
		activity.startActivityForResult(i, request_code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.generic_loader_view);
		final Bundle extras = getIntent().getExtras();
		if ((extras != null) && extras.containsKey(SERVER_CLIENT_ID_EXTRA)) {
			clientId = extras.getString(SERVER_CLIENT_ID_EXTRA);
		}

		// This call must come after clientId is set: the parent's initialization reads the id
		// through getServerClientId.
		super.onCreate(savedInstanceState);
		// A missing id is only caught after the parent has initialized. The cancel then happens
		// before mProgressDialogUtil exists.
		if (clientId == null) {
			Log.d(TAG, "something went wrong, empty google client id");
			finishWithError();
		}
		mProgressDialogUtil = new ProgressDialogUtil(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	@Override
	protected String getServerClientId() {
		return clientId;
	}

	private void finishWithError() {
		Log.e(TAG, "finishWithError ");
		Toast.makeText(this, getString(R.string.gpc_request_error), Toast.LENGTH_SHORT).show();
		dismissProgressDialog();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void requestFailed() {
		Log.d(TAG, "requestFailed");
		finishWithError();
	}

	@Override
	protected void doneSuccessfully(String email, String token) {
		Log.d(TAG, "doneSuccessfully");
		dismissProgressDialog();
		Intent resultIntent = new Intent();
		// Callers read these values back using the public GOOGLE_TOKEN_EXTRA and
		// GOOGLE_EMAIL_EXTRA keys.
		resultIntent.putExtra(GoogleConnectActivity.GOOGLE_TOKEN_EXTRA, token);
		resultIntent.putExtra(GoogleConnectActivity.GOOGLE_EMAIL_EXTRA, email);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * The null check is needed because finishWithError can run inside onCreate before
	 * mProgressDialogUtil is assigned.
	 */
	private void dismissProgressDialog() {
		if(mProgressDialogUtil != null) {
			mProgressDialogUtil.dismiss();
		}
	}
}
