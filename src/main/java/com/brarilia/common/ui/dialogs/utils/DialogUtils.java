/*
 * Shows a no-network dialog whose positive button opens the system settings screen and whose
 * Cancel button only closes it; the shorter overloads fill in default title and description
 * strings.
 */
package com.brarilia.common.ui.dialogs.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;
import com.brarilia.common.ui.dialogs.BrariliaDialog;

public class DialogUtils {
    public static void showNoNetworkDialog(int desc, final FragmentActivity context) {
        showNoNetworkDialog(R.string.NoNetworkAvailable, desc, context);
    }

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public static void showNoNetworkDialog(Activity context) {
        showNoNetworkDialog(R.string.PleaseEnableNetwork, (FragmentActivity) context);
    }

    public static void showNoNetworkDialog(int title, int desc, final FragmentActivity context) {
        // One listener serves both buttons and tells them apart by view id, so only the positive
        // button starts settings.
        View.OnClickListener dialogOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.btn_positive) {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }
        };

        BrariliaDialog.Builder builder = new BrariliaDialog.Builder(context)
                .setTitle(title)
                .setDesc(desc)
                .setNegativeButton(R.string.Cancel, dialogOnClickListener)
                .setPositiveButton(R.string.goto_settings, R.drawable.settings_icon, dialogOnClickListener);

        builder.show(context.getSupportFragmentManager());
    }
}
