/*
 * Shows at most one indeterminate, non-cancelable progress dialog per instance, with an empty
 * title, for a context that is held only weakly. show first dismisses any current dialog, and
 * dismiss always clears the reference, so repeated calls to either are harmless.
 */
package com.brarilia.common.utils;

import android.app.ProgressDialog;
import android.content.Context;

import java.lang.ref.WeakReference;

public class ProgressDialogUtil {

    private ProgressDialog mProgressDialog;
    /**
     * Held weakly so the helper does not keep an Activity alive; once the context is collected,
     * show does nothing.
     */
    private WeakReference<Context> mContextRef;

    public ProgressDialogUtil(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    public void show(String message) {
        dismiss();
        Context context = mContextRef.get();
        if (context != null) {
            mProgressDialog = ProgressDialog.show(context, "", message, true, false);
        }
    }

    public void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
}
