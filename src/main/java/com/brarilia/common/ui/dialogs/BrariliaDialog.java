/*
 * Shows a dialog fragment whose content Builder writes straight into a new instance's fields
 * before show. onCreateView reads those fields once while it inflates the layout. The title and
 * description are always set. The image and each button are made visible only when they were
 * configured. Both buttons go through bindButton, which wraps the caller's listener so the dialog
 * is dismissed after that listener runs.
 */
package com.brarilia.common.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brarilia.common.R;

/**
 * The library's dialog: a title, an optional image, a description and up to two buttons. A button
 * runs its listener, then closes the dialog. Built with {@link Builder}.
 */
public class BrariliaDialog extends DialogFragment {

    /**
     * Passed as the fragment-manager tag in Builder.show, so the shown fragment can be found by
     * it.
     */
    public static final String TAG = BrariliaDialog.class.getSimpleName();

    /**
     * These fields are filled by Builder before show and read only in onCreateView.
     */
    private CharSequence mTitle;
    private CharSequence mDesc;
    private int mImageResId;
    private CharSequence mNegativeText;
    private View.OnClickListener mNegativeListener;
    private CharSequence mPositiveText;
    private int mPositiveDrawableResId;
    private View.OnClickListener mPositiveListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.brarilia_dialog, container, false);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.dialog_desc)).setText(mDesc);
        // Zero, the field's default, means addImage was never called; the image view is revealed
        // only for a real resource id.
        if (mImageResId != 0) {
            ImageView image = (ImageView) view.findViewById(R.id.dialog_image);
            image.setImageResource(mImageResId);
            image.setVisibility(View.VISIBLE);
        }
        // The negative button passes drawable 0, so it never shows an icon.
        bindButton((Button) view.findViewById(R.id.btn_negative), mNegativeText, 0, mNegativeListener);
        bindButton((Button) view.findViewById(R.id.btn_positive), mPositiveText, mPositiveDrawableResId, mPositiveListener);
        return view;
    }

    /**
     * Returns early for null text, so a button that was never set keeps its layout state and gets
     * no listener.
     */
    private void bindButton(Button button, CharSequence text, int drawableResId, final View.OnClickListener listener) {
        if (text == null) {
            return;
        }
        button.setText(text);
        // Puts the icon on the left; a resource id of 0 adds no drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener still lets the button close the dialog.
                if (listener != null) {
                    listener.onClick(view);
                }
                // Dismissal comes after the listener, so the listener runs while the dialog is
                // still showing.
                dismiss();
            }
        });
    }

    /**
     * Every setter writes into the single dialog this builder creates and returns the builder for
     * chaining.
     */
    public static class Builder {
        private final FragmentActivity mActivity;
        private final BrariliaDialog mDialog = new BrariliaDialog();

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        public Builder setTitle(int title) {
            // Resources are resolved through the activity right away, so the dialog holds text,
            // not resource ids.
            mDialog.mTitle = mActivity.getString(title);
            return this;
        }

        public Builder setDesc(int desc) {
            mDialog.mDesc = mActivity.getString(desc);
            return this;
        }

        public Builder setDesc(String desc) {
            mDialog.mDesc = desc;
            return this;
        }

        public Builder addImage(int imageResId) {
            mDialog.mImageResId = imageResId;
            return this;
        }

        public Builder setNegativeButton(int text, View.OnClickListener listener) {
            mDialog.mNegativeText = mActivity.getString(text);
            mDialog.mNegativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(int text, int drawableResId, View.OnClickListener listener) {
            mDialog.mPositiveText = mActivity.getString(text);
            mDialog.mPositiveDrawableResId = drawableResId;
            mDialog.mPositiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Set on the fragment itself, which carries the flag to the dialog it creates.
            mDialog.setCancelable(cancelable);
            return this;
        }

        public void show(FragmentManager fragmentManager) {
            mDialog.show(fragmentManager, TAG);
        }
    }
}
