/*
 * Shows a list of promoted apps under a header, and opens an installed app or its store page when
 * its button is tapped. The factory stores the campaign source, header text and optional app list
 * as arguments, which onCreate reads back. onCreateView fills the adapter, falling back to every
 * other known app when no list was given. Each onResume re-sorts the adapter so apps not yet
 * installed come first, and the fragment itself serves as the adapter's callback for button taps.
 */
package com.brarilia.common.ui.promotedapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brarilia.common.R;
import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;
import java.util.List;

public class BrariliaAppsFragment extends Fragment implements BrariliaAppsAdapter.Callback {

    private static final String TAG = BrariliaAppsFragment.class.getSimpleName();
    private static final String ARG_CAMPAIGN_SOURCE = "campaign_source";
    private static final String ARG_HEADER_DESC = "header_desc";
    private static final String ARG_PROMOTED_APPS = "promoted_apps";

    private String mCampaignSource;
    private String mHeaderDesc;
    private List<PromotedAppItem> mPromotedAppList;
    private BrariliaAppsAdapter mAdapter;
    private ListView mListView;

    /**
     * Uses the header layout's default text and the generated list of other known apps.
     */
    public static BrariliaAppsFragment newInstance(String campaignSource) {
        return newInstance(campaignSource, null, null);
    }

    /**
     * returns a new instance of BrariliaAppsFragment
     * @param campaignSource campaign source passed on when opening the store page
     * @param headerDesc text shown in the list header
     * @param promotedAppList apps to promote; when null, all other known apps are shown
     * @return a new instance of BrariliaAppsFragment
     */
    public static BrariliaAppsFragment newInstance(String campaignSource, String headerDesc, List<PromotedAppItem> promotedAppList) {
        BrariliaAppsFragment fragment = new BrariliaAppsFragment();
        // Kept as arguments, so a fragment the system recreates (rotation, process death) gets them too.
        Bundle args = new Bundle();
        args.putString(ARG_CAMPAIGN_SOURCE, campaignSource);
        args.putString(ARG_HEADER_DESC, headerDesc);
        // Copied into an ArrayList, which is Serializable, so any List implementation can be
        // passed in. Null is stored as null so that onCreate can tell no list was given.
        args.putSerializable(ARG_PROMOTED_APPS, promotedAppList == null ? null : new ArrayList<>(promotedAppList));
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCampaignSource = args.getString(ARG_CAMPAIGN_SOURCE);
            mHeaderDesc = args.getString(ARG_HEADER_DESC);
            // Unchecked cast of the stored ArrayList, which is null when the factory got no list.
            mPromotedAppList = (List<PromotedAppItem>) args.getSerializable(ARG_PROMOTED_APPS);
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_brarilia_apps_content, container, false);

        View headerView = inflater.inflate(R.layout.fragment_brarilia_apps_header, mListView, false);

        // A null or empty description keeps the text from the header layout.
        if (!TextUtils.isEmpty(mHeaderDesc)) {
            TextView textView = (TextView) headerView.findViewById(R.id.textView);
            textView.setText(mHeaderDesc);
        }

        // The fallback list is kept in the field, so a recreated view reuses it instead of
        // building it again.
        if (mPromotedAppList == null) {
            mPromotedAppList = getOtherBrariliaApps();
        }

        mAdapter = new BrariliaAppsAdapter(getContext(), this);
        mAdapter.setData(mPromotedAppList);

        mListView = (ListView) rootView.findViewById(R.id.list_brarilia_apps);
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        // Runs after onCreateView on first display and again each time the fragment returns to the
        // foreground. An app installed in the meantime therefore moves down, and its label is
        // redrawn as open.
        mAdapter.sortByInstallStatus();
    }

    @Override public void onListItemClicked(String packageName) {
        Context context = getContext();
        // Installed apps are started through their launch intent in a new task. Other apps go to
        // their store page, tagged with the campaign source.
        if (PackageUtilities.isPackageInstalled(context, packageName)) {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else {
            PackageUtilities.launchStorePage(context, packageName, mCampaignSource);
        }
    }


    /**
     * Builds items from every PromotedAppResources entry in declaration order, skipping the entry
     * whose package is the running app. For example, inside com.brarilia.vpn the result holds the
     * other four apps.
     */
    private List<PromotedAppItem> getOtherBrariliaApps() {
        Context context = getContext();
        String currentAppPackage = context.getPackageName();
        List<PromotedAppItem> otherApps = new ArrayList<>();
        for (PromotedAppResources promo : PromotedAppResources.values()) {
            if (!currentAppPackage.equals(promo.getPackageName()))
                otherApps.add(new PromotedAppItem(promo.getPackageName(),
                        context.getString(promo.getTitleResId()),
                        context.getString(promo.getDescResId()),
                        promo.getIconResId()));
        }
        return otherApps;
    }
}
