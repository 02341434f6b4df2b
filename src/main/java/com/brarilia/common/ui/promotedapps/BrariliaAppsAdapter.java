/*
 * Feeds a ListView with promoted-app rows, each showing a title, description and icon, plus a
 * button labelled open or install depending on whether the app's package is installed when the row
 * is bound. Callers hand it items through setData and may reorder them with sortByInstallStatus.
 * Button taps reach the Callback, which gets only the tapped row's package name. Rows are recycled
 * through a ViewHolder kept in the row's tag. In debug builds, each row's first child also gets a
 * fixed view ID chosen by matching the row's title against the known promo titles.
 */
package com.brarilia.common.ui.promotedapps;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarilia.common.BuildConfig;
import com.brarilia.common.R;
import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrariliaAppsAdapter extends BaseAdapter {
    private static final String TAG = BrariliaAppsAdapter.class.getSimpleName();

    private Callback mCallback;
    /**
     * Adapter-owned list. setData clears and refills it rather than keeping the caller's
     * collection, so later changes to that collection do not reach the adapter.
     */
    private List<PromotedAppItem> mData = new ArrayList<>();
    private Comparator<PromotedAppItem> mComparator;

    public BrariliaAppsAdapter(Context context, Callback callback) {
        mCallback = callback;
        mComparator = new InstallStatusComparator(context);
    }

    /**
     * Replaces all rows, and an empty collection leaves the list empty. The given order is kept
     * until sortByInstallStatus runs.
     */
    public void setData(Collection<PromotedAppItem> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Moves apps that are not installed ahead of installed ones. Collections.sort is stable, so
     * each group keeps its previous order. For example, [A installed, B not, C installed] becomes
     * [B, A, C].
     */
    public void sortByInstallStatus() {
        Collections.sort(mData, mComparator);
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return mData.size();
    }

    @Override public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * The position doubles as the ID, so an item's ID changes after setData or sorting.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        ViewHolder holder;
        // Only a fresh row is inflated and gets its child views cached; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_promoted_app, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PromotedAppItem item = (PromotedAppItem) getItem(position);

        final String packageName = item.getPackageName();

        boolean isInstalled = PackageUtilities.isPackageInstalled(context, packageName);
        holder.layout.setVisibility(View.VISIBLE);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDescription());
        holder.icon.setImageResource(item.getIconResId());
        // Install status is checked on every bind, so the label shows the state at the time the
        // row was last drawn.
        holder.button.setText(isInstalled ? R.string.promo_open_action: R.string.promo_install_action);
        holder.button.setTag(item);
        // A new listener replaces the previous item's listener on every bind. It captures this
        // item's package name.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mCallback != null)
                    mCallback.onListItemClicked(packageName);
            }
        });

        // Uses the title just set, so the debug ID follows the current item even on a recycled
        // row.
        assignIdToPromoLayout(convertView, holder.title.getText());

        return convertView;
    }

    private void assignIdToPromoLayout(View convertView, CharSequence title) {
        if (BuildConfig.DEBUG && convertView != null) {
            Log.d(TAG, "assignIdToPromoLayout " +  title);
            // Found by position, as a recycled row's holder may already carry another app's ID.
            RelativeLayout promoItemHolder = (RelativeLayout) ((ViewGroup) convertView).getChildAt(0);
            Context context = convertView.getContext();
            if (promoItemHolder == null) {
                return;
            }

            // Titles are compared with the localized strings. A title matching none of the five
            // leaves the row's ID unchanged.
            if(title.equals(context.getString(R.string.promo_av_title))){
                promoItemHolder.setId(R.id.av_cross_promo);
            }else if(title.equals(context.getString(R.string.promo_optimizer_title))){
                promoItemHolder.setId(R.id.optimizer_cross_promo);
            }else if(title.equals(context.getString(R.string.promo_pwm_title))){
                promoItemHolder.setId(R.id.pwm_cross_promo);
            }else if(title.equals(context.getString(R.string.promo_vpn_title))){
                promoItemHolder.setId(R.id.vpn_cross_promo);
            }else if(title.equals(context.getString(R.string.promo_qr_title))){
                promoItemHolder.setId(R.id.qrscanner_cross_promo);
            }
        }
    }

    public interface Callback {
        public void onListItemClicked(String packageName);
    }

    class ViewHolder {
        ViewGroup layout;
        TextView title;
        TextView desc;
        Button button;
        ImageView icon;

        ViewHolder(View convertView) {
            layout = (ViewGroup) convertView.findViewById(R.id.layout);
            title = (TextView) convertView.findViewById(R.id.title);
            desc = (TextView) convertView.findViewById(R.id.description);
            button = (Button) convertView.findViewById(R.id.action);
            icon = (ImageView) convertView.findViewById(R.id.icon);
        }
    }

    /**
     * Orders items whose package is not installed before installed ones, and treats two items with
     * the same status as equal.
     */
    private class InstallStatusComparator implements Comparator<PromotedAppItem> {
        private Context mContext;

        InstallStatusComparator(Context context) {
            mContext = context;
        }

        @Override
        public int compare(PromotedAppItem lApp, PromotedAppItem rApp) {
            boolean isLeftInstalled = PackageUtilities.isPackageInstalled(mContext, lApp.getPackageName());
            boolean isRightInstalled = PackageUtilities.isPackageInstalled(mContext, rApp.getPackageName());

            if (!isLeftInstalled && isRightInstalled) {
                return -1;
            }

            if (isLeftInstalled && !isRightInstalled) {
                return 1;
            }

            return 0;
        }
    }
}
