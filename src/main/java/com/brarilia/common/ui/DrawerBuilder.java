package com.brarilia.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilia.common.R;

/**
 * Builds the navigation drawer view tree. Most setters return this for chaining. Call build once
 * to attach the result to a parent.
 */
public class DrawerBuilder implements View.OnClickListener {

    public interface DrawerClickListener {
        public void onDrawerClickListener(View drawerItem, int drawerItemID);
    }

    /**
     * Sentinel for addMenuItem meaning "keep the id from the item layout".
     */
    public static final int INVALID_ID = -1;

    private final Context mContext ;
    private final LayoutInflater mInflater;
    private final LinearLayout mLayout;
    private final ViewStub mDefaultViewStub;
    private final ViewStub mCustomViewStub;
    private DrawerClickListener mListener;

    /**
     * Index tag for the next menu item. It starts at 0 and counts only addMenuItem calls, not
     * dividers, spacers or custom content.
     */
    private int mMenuIdx;

    /**
     * Constructor initializing the drawerLayout
     *
     * @param context
     */
    public DrawerBuilder(Activity context) {
        // The hosting Activity must implement DrawerClickListener. Otherwise construction fails
        // with a ClassCastException that names the Activity.
        try {
            mListener = (DrawerClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + DrawerClickListener.class.getSimpleName());
        }
        mContext = context;

        mInflater = LayoutInflater.from(mContext);

        // Inflated without a parent, so layout params are assigned when build attaches it.
        mLayout = (LinearLayout) mInflater.inflate(R.layout.drawer_stub_layout, null, false);

        mDefaultViewStub = (ViewStub) mLayout.findViewById(R.id.default_drawer_stub);
        mCustomViewStub = (ViewStub) mLayout.findViewById(R.id.custom_drawer_stub);

        // The default stub is inflated now because addClickListeners and the setters look up views
        // inside it. The custom stub stays uninflated until setCustomLayout.
        mDefaultViewStub.setLayoutResource(R.layout.drawer_layout);
        mDefaultViewStub.inflate();

        mMenuIdx = 0;

        // Must follow the stub inflation above, or the buttons would not be found.
        addClickListeners();
    }

    /**
     * Calling this again just sets the same listener on the same buttons. The restore label is
     * parsed as HTML.
     */
    public void addClickListeners() {
        mLayout.findViewById(R.id.drawer_back).setOnClickListener(this);
        mLayout.findViewById(R.id.upgrade_button).setOnClickListener(this);
        mLayout.findViewById(R.id.auth_button).setOnClickListener(this);
        final TextView restoreButton = (TextView) mLayout.findViewById(R.id.restore_button);
        restoreButton.setText(Html.fromHtml(mContext.getString(R.string.drawer_restore)));
        restoreButton.setOnClickListener(this);
    }

    /**
     * Method used to set the visibility of the status bar overlay
     *
     * @param visibility
     * @return DrawerBuilder object
     */
    public DrawerBuilder setStatusBarOverlayVisibility(Boolean visibility) {
        // Boolean is unboxed here, so a null argument throws NullPointerException.
        mLayout.findViewById(R.id.status_bar_overlay).setVisibility(
                (visibility == true) ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Method used to set drawer layout background color
     *
     * @param color
     * @return DrawerBuilder object
     */
    public DrawerBuilder setDrawerLayoutBackgroundColor(int color) {
        final LinearLayout drawerLayout = (LinearLayout) mLayout.findViewById(R.id.drawer);
        drawerLayout.setBackgroundColor(color);
        return this;
    }

    /**
     * Method used in setting the application icon
     *
     * @param resId : Resource of the icon to set
     * @return DrawerBuilder object
     */
    public DrawerBuilder setIcon(int resId) {
        ((ImageView) mLayout.findViewById(R.id.app_icon)).setImageResource(resId);
        return this;
    }

    /**
     * Method used in setting the application name
     *
     * @param appName : The application name to show in the drawer
     * @return DrawerBuilder object
     */
    public DrawerBuilder setAppName(String appName) {
        ((TextView) mLayout.findViewById(R.id.app_name)).setText(appName);
        return this;
    }

    /**
     * Method used to set the drawer header image
     *
     * @param resId resource id for image.
     * @return DrawerBuilder object
     */
    public DrawerBuilder setHeaderBackground(int resId) {
        ((ImageView) mLayout.findViewById(R.id.header_background)).setImageResource(resId);
        return this;
    }

    /**
     * Method used to set the drawer's header background color
     *
     * @param color Color to be set as background color.
     */
    public DrawerBuilder setHeaderBackgroundColor(int color) {
        ((ImageView) mLayout.findViewById(R.id.header_background)).setBackgroundColor(color);
        return this;
    }

    /**
     * Method used to show/hide the drawer's header background image.
     *
     * @param visible The visibility of the header background image (True: visible | False: invisible)
     */
    public DrawerBuilder setHeaderVisibility(boolean visible) {
        mLayout.findViewById(R.id.header_background).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Used to set the user profile name
     *
     * @param userName : the name of the user
     * @return DrawerBuilder object
     */
    public DrawerBuilder setProfileName(String userName) {
        // Setting a name also makes it visible, undoing an earlier hideProfileInfo or
        // setProfileNameVisibility(false).
        TextView profileName = (TextView) mLayout.findViewById(R.id.profile_name);
        profileName.setText(userName);
        profileName.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Used to set the user profile email
     *
     * @param email : the email of the user
     * @return DrawerBuilder object
     */
    public DrawerBuilder setProfileEmail(String email) {
        // Setting an email also makes it visible again.
        TextView profileEmail = (TextView) mLayout.findViewById(R.id.profile_email);
        profileEmail.setText(email);
        profileEmail.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Method used to show or hide the User Name text view
     *
     * @param visible The visibility of the User Name (True: visible | False: invisible)
     * @return DrawerBuilder
     */
    public DrawerBuilder setProfileNameVisibility(boolean visible) {
        mLayout.findViewById(R.id.profile_name).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Method used to show or hide the User Email text view
     *
     * @param visible The visibility of the User Email (True: visible | False: invisible)
     * @return DrawerBuilder
     */
    public DrawerBuilder setProfileEmailVisibility(boolean visible) {
        mLayout.findViewById(R.id.profile_email).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Used to set the user profile picture. Make sure that the bitmap object given as a
     * parameter is recycled once u don't use it anymore to save some memory. <br>
     * <br>
     * <b>Just passing the bitmap to the builder like this will clear this particular bitmap from memory.</b><br>
     * <b>Recycling it directly after the method call has been made will also result in an error.</b><br>
     *
     * @param userPic : the bitmap for the user picture
     * @return DrawerBuilder object
     */
    public DrawerBuilder setProfilePic(Bitmap userPic) {
        // A null bitmap leaves the current picture and its visibility untouched.
        if (userPic != null) {
            // Scaled to a square of drawer_profile_image_size. getDimension returns pixels and the
            // cast truncates, e.g. 48.7 becomes 48.
            Bitmap tempBitmap = Bitmap.createScaledBitmap(userPic, (int) mContext
                    .getResources().getDimension(R.dimen.drawer_profile_image_size),
                    (int) mContext.getResources().getDimension(R.dimen.drawer_profile_image_size),
                    true);

            int pixels = (int) mContext.getResources().getDimension(R.dimen.drawer_profile_margin);
            RoundDrawable drawable = new RoundDrawable(tempBitmap, pixels, false);

            ImageView profilePic = (ImageView) mLayout.findViewById(R.id.profile_pic);
            profilePic.setVisibility(View.VISIBLE);
            profilePic.setImageDrawable(drawable);
        }
        return this;
    }

    /**
     * Used to set the user profile picture. Uses the same rules as
     * {@link #setProfilePic(android.graphics.Bitmap)}
     *
     * @param resId : The id of the resource to use
     * @return DrawerBuilder object
     */
    public DrawerBuilder setProfilePic(int resId) {

        Bitmap userPic = BitmapFactory.decodeResource(
                mContext.getResources(), resId);
        setProfilePic(userPic);

        // A bitmap already of the profile size is drawn as it is (scaling returns it), so only
        // another size is recycled; a resource that decodes to null sets nothing.
        int size = (int) mContext.getResources().getDimension(R.dimen.drawer_profile_image_size);
        if (userPic != null && (userPic.getWidth() != size || userPic.getHeight() != size)) {
            userPic.recycle();
        }
        return this;
    }

    /**
     * Used to remove the profile info
     *
     * @return DrawerBuilder
     */
    public DrawerBuilder hideProfileInfo() {
        // GONE views take no space. Later profile setters make the name, email or picture visible
        // again.
        mLayout.findViewById(R.id.profile_pic).setVisibility(View.GONE);
        mLayout.findViewById(R.id.profile_email).setVisibility(View.GONE);
        mLayout.findViewById(R.id.profile_name).setVisibility(View.GONE);
        return this;
    }

    /**
     * Used to add a menu item <br>
     * <br>
     * <b>The drawer item holder should contain the following: </b><br>
     * <ul>
     * <li>An imageView</li>
     * <li>A text view</li>
     * </ul>
     * <br>
     * Usage: <br>
     * ------------------<br>
     * <code><b>
     * DrawerBuilder builder = new DrawerBuilder(this);<br> builder.addEmptyItem();<br><br>
     * <p/>
     * int sharedItem = R.drawable.ic_action_share<br>
     * int sharedStringItem = R.string.app_name<br>
     * int downloadedItem = R.drawable.ic_action_download<br>
     * int downloadedStringItem = R.string.app_name<br>
     * int settingsItem = R.drawable.ic_action_settings<br>
     * int settingsStringItem = R.string.app_name<br><br>
     * <p/>
     * builder.addMenuItem(sharedItem, sharedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(downloadedItem, downloadedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(settingsItem, settingsStringItem);<br><br>
     * </b></code>
     *
     * @param drawableId Id of the drawable item
     * @param textId     Id of the item name
     * @return DrawerBuilder
     */
    public DrawerBuilder addMenuItem(int drawableId, int textId) {
        // Items are appended after everything already added, so call order sets the on-screen
        // order.
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        ViewGroup drawerItem = (ViewGroup) mInflater.inflate(R.layout.drawer_item, drawerContent,
                false);
        ImageView imageView = (ImageView) drawerItem.findViewById(R.id.icon);
        imageView.setImageResource(drawableId);

        TextView textView = (TextView) drawerItem.findViewById(R.id.label);
        textView.setText(textId);

        // onClick reports this tag, so items are identified by their position among menu items
        // only.
        drawerItem.setTag(Integer.valueOf(mMenuIdx++));
        drawerItem.setOnClickListener(this);

        drawerContent.addView(drawerItem);

        return this;
    }

    /**
     * Used to add a menu item <br>
     * <br>
     * <b>The drawer item holder should contain the following: </b><br>
     * <ul>
     * <li>An imageView</li>
     * <li>A text view</li>
     * </ul>
     * <br>
     * Usage: <br>
     * ------------------<br>
     * <code><b>
     * DrawerBuilder builder = new DrawerBuilder(this);<br> builder.addEmptyItem();<br><br>
     * <p/>
     * int sharedItem = R.drawable.ic_action_share<br>
     * int sharedStringItem = R.string.app_name<br>
     * int downloadedItem = R.drawable.ic_action_download<br>
     * int downloadedStringItem = R.string.app_name<br>
     * int settingsItem = R.drawable.ic_action_settings<br>
     * int settingsStringItem = R.string.app_name<br><br>
     * <p/>
     * builder.addMenuItem(sharedItem, sharedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(downloadedItem, downloadedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(settingsItem, settingsStringItem);<br><br>
     * </b></code>
     *
     * @param drawableId   Id of the drawable item
     * @param textId       Id of the item name
     * @param drawerItemId id of the drawer item
     * @return DrawerBuilder
     */
    public DrawerBuilder addMenuItem(int drawableId, int textId, int drawerItemId) {
        return addMenuItem(drawableId, textId, INVALID_ID, INVALID_ID, drawerItemId);
    }

    /**
     * Used to add a menu item <br>
     * <br>
     * <b>The drawer item holder should contain the following: </b><br>
     * <ul>
     * <li>An imageView</li>
     * <li>A text view</li>
     * </ul>
     * <br>
     * Usage: <br>
     * ------------------<br>
     * <code><b>
     * DrawerBuilder builder = new DrawerBuilder(this);<br> builder.addEmptyItem();<br><br>
     * <p/>
     * int sharedItem = R.drawable.ic_action_share<br>
     * int sharedStringItem = R.string.app_name<br>
     * int downloadedItem = R.drawable.ic_action_download<br>
     * int downloadedStringItem = R.string.app_name<br>
     * int settingsItem = R.drawable.ic_action_settings<br>
     * int settingsStringItem = R.string.app_name<br><br>
     * <p/>
     * builder.addMenuItem(sharedItem, sharedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(downloadedItem, downloadedStringItem);<br>
     * builder.addDivider();<br>
     * builder.addMenuItem(settingsItem, settingsStringItem);<br><br>
     * </b></code>
     *
     * @param drawableId   Id of the drawable item
     * @param textId       Id of the item name
     * @param drawableTag  the id to be set on the image view
     * @param itemTag      the id to be set on the text view
     * @param drawerItemId id of the drawer item
     * @return DrawerBuilder
     */
    public DrawerBuilder addMenuItem(int drawableId, int textId, int drawableTag, int itemTag, int drawerItemId) {
        ViewGroup drawerContent = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        ViewGroup drawerItem = (ViewGroup) mInflater.inflate(R.layout.drawer_item, drawerContent,
                false);

        // Items keep the layout's id unless a real id is given.
        if (drawerItemId != INVALID_ID) {
            drawerItem.setId(drawerItemId);
        }

        ImageView imageView = (ImageView) drawerItem.findViewById(R.id.icon);
        imageView.setImageResource(drawableId);
        if (drawableTag != INVALID_ID) {
            imageView.setId(drawableTag);
        }

        TextView textView = (TextView) drawerItem.findViewById(R.id.label);
        textView.setText(textId);
        // Once replaced, the label must be looked up by itemTag instead of R.id.label.
        if (itemTag != INVALID_ID) {
            textView.setId(itemTag);
        }

        // The tag is set even when drawerItemId is given, so onClick reports this index, not
        // drawerItemId.
        drawerItem.setTag(Integer.valueOf(mMenuIdx++));
        drawerItem.setOnClickListener(this);

        drawerContent.addView(drawerItem);

        return this;
    }

    /**
     * Used to add a custom content to the drawer (like a search bar).
     *
     * @param view : your custom view
     * @return DrawerBuilder object
     */
    public DrawerBuilder addCustomContent(View view) {
        ((ViewGroup) mLayout.findViewById(R.id.drawer_content)).addView(view);
        return this;
    }

    /**
     * Method used to show\hide the upgrade layout.
     *
     * @param visible : True for visible ( View.VISIBLE) or False for invisible ( View.GONE).
     */
    public void setUpgradeContentVisibility(boolean visible) {
        mLayout.findViewById(R.id.drawer_bottom).setVisibility(visible ? View.VISIBLE
                : View.GONE);
    }


    /**
     * Method used to set the visibility of the upgrade button inside "Drawer_bottom" layout
     *
     * @param visibility The Visibility of the "Upgrade" button(True: visible | False: invisible)
     */
    public void setUpgradeBtnVisibility(boolean visibility) {
        mLayout.findViewById(R.id.upgrade_button).setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Size is in pixels. The int overload treats its argument as a dimension resource id, so pass
     * 14f, not 14, for a literal pixel size.
     */
    public DrawerBuilder setUpgradeBtnTextSize(float textSize) {
        ((TextView) mLayout.findViewById(R.id.upgrade_button)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return this;
    }

    public DrawerBuilder setUpgradeBtnTextSize(int textSizeId) {
        return setUpgradeBtnTextSize(mContext.getResources().getDimension(textSizeId));
    }

    public DrawerBuilder setUpgradeBtnText(int stringResId) {
        ((Button) mLayout.findViewById(R.id.upgrade_button)).setText(stringResId);
        return this;
    }

    /**
     * The value goes straight to setTextColor, so it must be a packed color, not a resource id.
     */
    public DrawerBuilder setUpgradeBtnTextColor(int colorId) {
        ((Button) mLayout.findViewById(R.id.upgrade_button)).setTextColor(colorId);
        return this;
    }


    /**
     * Method used to set a background drawable for upgrade button
     *
     * @param resId drawable Id for selected state
     * @return DrawerBuilder object
     */
    public DrawerBuilder setUpgradeBtnDrawable(int resId ) {
        ((Button) mLayout.findViewById(R.id.upgrade_button)).setBackgroundResource(resId);
        return this;
    }

    /**
     * Method used to set the visibility of the auth button inside the "Drawer_bottom" layout
     *
     * @param visibility The visibility of the auth button (true: visible | false: invisible)
     * @return DrawerBuilder object
     */
    public DrawerBuilder setAuthBtnVisibility(boolean visibility) {
        mLayout.findViewById(R.id.auth_button).setVisibility(visibility ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Method used to set the text of the "Authentication" button
     *
     * @param text The text of the auth button
     * @return DrawerBuilder object
     */
    public DrawerBuilder setAuthBtnText(String text) {
        ((Button) mLayout.findViewById(R.id.auth_button)).setText(text);
        return this;
    }

    /**
     * Method used to set the color of the auth button text
     *
     * @param color Text color
     * @return DrawerBuilder object
     */
    public DrawerBuilder setAuthBtnTextColor(int color) {
        ((Button) mLayout.findViewById(R.id.auth_button)).setTextColor(color);
        return this;
    }

    /**
     * Method used to set a background drawable for auth button
     *
     * @param resId drawable Id for selected state
     * @return DrwaerBuilder object
     */
    public DrawerBuilder setAuthBtnDrawable(int resId) {
        ((Button) mLayout.findViewById(R.id.auth_button)).setBackgroundResource(resId);
        return this;
    }

    /**
     * Sets the visibility of restore button.
     *
     * @param visible true if is visible.
     */
    public void setRestoreBtnVisible(boolean visible) {
        mLayout.findViewById(R.id.restore_button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Method used to set the text displayed on the restore button in the "Drawer_bottom" layout
     *
     * @param text The text to be set
     * @return DrawerBuilder object
     */
    public DrawerBuilder setRestoreBtnText(String text) {
        ((TextView) mLayout.findViewById(R.id.restore_button)).setText(Html.fromHtml(text));
        return this;
    }

    /**
     * Add a custom divider.
     *
     * @return DrawerBuilder object
     */
    public DrawerBuilder addDivider() {
        // Dividers take no menu index, so the click indices of later items are unaffected.
        ViewGroup drawerItems = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        drawerItems.addView(mInflater.inflate(R.layout.drawer_divider, drawerItems, false));
        return this;
    }

    /**
     * Adds an empty menu item. Make sure leave this as the first option in your code
     *
     * @return DrawerBuilder object
     */
    public DrawerBuilder addEmptyItem() {
        // The spacer takes no menu index either.
        ViewGroup drawerItems = (ViewGroup) mLayout.findViewById(R.id.drawer_content);
        drawerItems.addView(mInflater.inflate(R.layout.drawer_spacer, drawerItems, false));
        return this;
    }

    public DrawerBuilder build(ViewGroup parent) {
        // A View may have only one parent. Calling build again, or after the layout was attached
        // elsewhere, throws IllegalStateException.
        parent.addView(mLayout);
        return this;
    }

    /**
     * See {@link android.view.View.OnClickListener#onClick}
     */
    @Override
    public void onClick(View view) {
        // Tagged views (menu items) report their index. The back, upgrade, auth and restore
        // buttons carry no tag and report their view id.
        mListener.onDrawerClickListener(view, view.getTag() == null ? view.getId() : (Integer) view.getTag());

    }

    public View getMainLayout(){
        return this.mLayout;
    }

    /**
     * Container that menu items, dividers, spacers and custom content are appended to, in call
     * order.
     */
    public ViewGroup getContentLayout() {
        return (ViewGroup) mLayout.findViewById(R.id.drawer_content);
    }

    public void setCustomLayout(int layoutId) {
        ((ViewGroup) mLayout.findViewById(R.id.default_drawer_layout_id)).setVisibility(View.GONE);
        // A ViewStub can inflate only once, so this method can run only once per builder. The
        // default layout is hidden first.
        mCustomViewStub.setLayoutResource(layoutId);
        mCustomViewStub.inflate();
    }

    public void switchLayoutContent(boolean useCustomView) {
        ViewGroup defaultLayout = ((ViewGroup) mLayout.findViewById(R.id.default_drawer_layout_id));
        ViewGroup customLayout = ((ViewGroup) mLayout.findViewById(R.id.custom_drawer_layout_id));
        // Hiding tolerates a missing custom container; showing expects setCustomLayout to have
        // run.
        if (useCustomView) {
            defaultLayout.setVisibility(View.GONE);
            customLayout.setVisibility(View.VISIBLE);
        }else {
            defaultLayout.setVisibility(View.VISIBLE);

            if(customLayout != null){
                customLayout.setVisibility(View.GONE);
            }
        }
    }

    public ViewGroup getCustomView() {
        return ((ViewGroup) mLayout.findViewById(R.id.custom_drawer_layout_id));
    }

    public ViewGroup getDefaultView() {
        return ((ViewGroup) mLayout.findViewById(R.id.default_drawer_layout_id));
    }
}
