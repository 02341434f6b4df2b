/*
 * Base activity that signs the user in with Google, then fetches an OAuth2 token for the account's
 * email. It reports the outcome through doneSuccessfully or requestFailed. Each onStart tries a
 * silent sign-in. A SIGN_IN_REQUIRED failure launches the interactive sign-in intent, whose result
 * returns through onActivityResult. Both paths meet in handleSignInResult, which starts
 * RetrieveTokenTask off the main thread. One progress dialog is shared: it is shown while work
 * runs and hidden on pause and on each result.
 */
package com.brarilia.common.authentication.googleconnect;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.R;
import com.brarilia.common.activities.BaseFragmentActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class GoogleConnectTemplateActivity extends BaseFragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = GoogleConnectTemplateActivity.class.getSimpleName();

	private static final int RC_SIGN_IN = 112;

	private GoogleSignInClient mGoogleSignInClient;
	private ProgressDialog mProgressDialog;

	/**
	 * The task is static and holds only weak references, so a pending token fetch does not keep a
	 * finished activity alive. If the activity has been collected, the result is dropped.
	 */
	private static class RetrieveTokenTask extends AsyncTask<Void, Void, String> {

		private final WeakReference<GoogleConnectTemplateActivity> mParentActivity;
		private final WeakReference<Context> mContextRef;
		private final String mEmail;

		RetrieveTokenTask(GoogleConnectTemplateActivity callbackActivity, String email) {
			mParentActivity = new WeakReference<GoogleConnectTemplateActivity>(callbackActivity);
			// The activity must be non-null when the task is built, because get() is dereferenced
			// immediately to take the application context.
			mContextRef = new WeakReference<Context>(mParentActivity.get()
					.getApplicationContext());
			mEmail = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GoogleConnectTemplateActivity parent = mParentActivity.get();
			if (parent != null) {
				parent.showProgressDialog();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			Context context = mContextRef.get();
			final String scope = "oauth2:profile email";
			if (context != null) {
				Account account = new Account(mEmail, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
				try {
					// getToken blocks on network work, so it runs in doInBackground. An auth or IO
					// error falls through and returns null.
					return GoogleAuthUtil.getToken(context, account, scope);
				} catch (GoogleAuthException | IOException e) {
					Log.e(TAG, "GoogleAuth getToken error: ", e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String token) {
			GoogleConnectTemplateActivity parent = mParentActivity.get();
			if (parent != null) {
				parent.hideProgressDialog();
				// A null token, whether from an exception or from a collected context, is reported
				// as failure.
				if (token == null) {
					parent.requestFailed();
				} else {
					parent.doneSuccessfully(mEmail, token);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The dialog is created before the sign-in client, so showProgressDialog in onStart can
		// rely on it being non-null.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.Loading));
		mProgressDialog.setIndeterminate(true);
		initializeGoogleApiClient();
	}

	private void initializeGoogleApiClient() {
		Log.i(TAG, "initializeGoogleApiClient");

		String serverClientId = getServerClientId();

		// Throws if the id is invalid. A null or empty id passes validateServerClientID.
		if (!validateServerClientID(serverClientId)) {
			throw new RuntimeException("Google server client id invalid!");
		}
		// Request the ID token, the email and a server auth code for the given client id.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(serverClientId)
				.requestEmail()
				.requestServerAuthCode(serverClientId, false)
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// onStart runs every time the activity becomes visible, so a silent sign-in is attempted
		// each time.
		showProgressDialog();
		mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
				new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(Task<GoogleSignInAccount> task) {
						handleSignInResult(task);
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideProgressDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result returned from launching the Intent from getSignInIntent()
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(result);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		Log.d(TAG, "handleSignInResult");
		// The dialog is hidden before branching; RetrieveTokenTask shows it again in onPreExecute.
		hideProgressDialog();
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			String email = account == null ? null : account.getEmail();
			if (email == null) {
				requestFailed();
			} else {
				new RetrieveTokenTask(this, email).execute();
			}
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			int errCode = e.getStatusCode();
			Log.e(TAG, "signInResult:failed code=" + errCode);
			// Only SIGN_IN_REQUIRED falls back to the interactive sign-in. Every other status code
			// fails.
			if (GoogleSignInStatusCodes.SIGN_IN_REQUIRED == errCode)
				// never signed in. let's sign in
				signIn();
			else
				requestFailed();
		}
	}

	protected abstract String getServerClientId();

	/**
	 * this method should do all it's job and finish caller's Activity
	 */
	protected abstract void doneSuccessfully(String email, String token);

	protected abstract void requestFailed();

	private boolean validateServerClientID(String serverClientID) {
		String suffix = ".apps.googleusercontent.com";
		// The suffix is checked only on non-empty ids, after trimming. For example,
		// "abc.apps.googleusercontent.com " passes and "abc" fails.
		if (!TextUtils.isEmpty(serverClientID) && !serverClientID.trim().endsWith(suffix)) {
			Log.e(TAG, "Invalid server client ID in client app, must end with " + suffix);
			return false;
		}
		return true;
	}

	private void signIn() {
		Log.d(TAG, " Google sign-in ");
		startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
		hideProgressDialog();
		requestFailed();
	}

	private void showProgressDialog() {
		// There is no null check here, unlike hideProgressDialog. This method depends on onCreate
		// having created the dialog.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
