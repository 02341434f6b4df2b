package com.brarilia.common.ui.ux;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

/**
 * Base dashboard that listens to an IOverscrollable child. It moves the top background at half the
 * scroll speed and hides the notification bar and toolbar once they are scrolled past.
 * initializeUI is expected to set mOverscrollableView and the background views.
 */
public abstract class ParallaxDashboardView extends RelativeLayout implements IOnScrollListener {

    /**
     * The background moves 0.5 px for every pixel scrolled.
     */
    protected static final float PARALLAX_MULTIPLIER = 0.5f;

    /**
     * This value defines how big is the background overscroll layout helper, it should be just a bit bigger than the
     * maximum overscroll distance in the stretching list view
     */
    protected static final float ADJUSTMENT = 1.1f;

    protected IOverscrollable mOverscrollableView;

    protected View mBottomOverscrollBackgroundView;
    protected View mTopOverscrollBackgroundView;

    /**
     * Notification bar, hidden (gone) when scrolled past it unless sticky
     */
    protected View mNotificationBarView;

    /**
     * Toolbar, hidden (invisible) when scrolled past it unless sticky
     */
    protected View mToolbarView;

    /**
     * Full display height in pixels, read from the activity's default display.
     */
    protected int mScreenHeight;

    protected float mBackgroundViewInitialTranslationY = 0;

    /**
     * Only a positive value lets the bottom overscroll background appear.
     */
    protected int mThreshold;

    private boolean mStickyNotificationBar;
    private boolean mStickyToolbar;

    public ParallaxDashboardView(Context context) {
        super(context);
    }

    public ParallaxDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs before the screen height is read, so mScreenHeight is still 0 inside initializeUI.
        initializeUI();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenHeight = displayMetrics.heightPixels;
    }

    /**
     * Inflates the inner layouts of the dashboard.
     *
     * @param dashboardContentLayoutId The ID of the layout which will be the container for the dashboard content
     * @param overscrollLayoutId       The ID of the layout displayed behind the dashboard header
     * @param headerLayoutId           The ID of the root of the header layout
     * @param toolbarId                The ID of the root layout of the toolbar
     * @param contentLayoutId          The ID of the layout which holds the dashboard content
     */
    public abstract void inflateInnerLayouts(int dashboardContentLayoutId, int overscrollLayoutId, int headerLayoutId,
            int toolbarId, int contentLayoutId);

    protected abstract void initializeUI();

    @Override public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
        // For example, an initial -60 and t = 100 give -60 - 50 = -110.
        setTranslationY(mTopOverscrollBackgroundView, mBackgroundViewInitialTranslationY - t * PARALLAX_MULTIPLIER);
        if (!mStickyNotificationBar) {
            updateNonStickyViewVisibility(mNotificationBarView, t, true);
        }
        if (!mStickyToolbar) {
            updateNonStickyViewVisibility(mToolbarView, t, false);
        }
    }

    @Override public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The bottom background is only shown when a threshold is set and the view is scrolled down
        boolean showBackground = (mThreshold > 0) && (scrollY > 0);
        // mBottomOverscrollBackgroundView must be set by now; unlike the top view, it is not
        // checked for null.
        mBottomOverscrollBackgroundView.setVisibility(showBackground ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * layoutResId is used as the stub's layout resource. A value of -1 or a missing stub returns
     * null.
     */
    protected View inflateViewStub(int stubId, int layoutResId) {
        View inflatedStub = null;
        if (layoutResId != -1) {
            ViewStub stub = (ViewStub) findViewById(stubId);
            if (stub != null) {
                stub.setLayoutResource(layoutResId);
                inflatedStub = stub.inflate();
            }
        }
        return inflatedStub;
    }

    /**
     * Requires mOverscrollableView and the bottom view to be set. Bottom height is 110% of max
     * overscroll, so 200 gives 220.
     */
    protected void initParallax() {
        int maxOverscrollDistance = mOverscrollableView.getMaxOverscrollDistance();
        RelativeLayout.LayoutParams overscrollBottomLayoutParams = (RelativeLayout.LayoutParams) mBottomOverscrollBackgroundView.getLayoutParams();
        overscrollBottomLayoutParams.height = (int) (maxOverscrollDistance * ADJUSTMENT);
        mBottomOverscrollBackgroundView.setLayoutParams(overscrollBottomLayoutParams);

        if (mTopOverscrollBackgroundView != null) {
            // The shift starts from the current translation, so each call moves the view up again.
            // A max overscroll of 200 moves it 100 px further.
            mBackgroundViewInitialTranslationY = getTranslationY(mTopOverscrollBackgroundView);
            mBackgroundViewInitialTranslationY -= mOverscrollableView.getMaxOverscrollDistance() * PARALLAX_MULTIPLIER;
            setTranslationY(mTopOverscrollBackgroundView, mBackgroundViewInitialTranslationY);
        }
    }

    protected void setTranslationY(View view, float translationY) {
        if (view != null) {
            view.setTranslationY(translationY);
        }
    }

    protected float getTranslationY(View view) {
        float translationY = 0;
        if (view != null) {
            translationY = view.getTranslationY();
        }
        return translationY;
    }

    /**
     * Updates the visibility of a non sticky view: it is hidden once scrolled past its height and shown again
     * when scrolled back, if it was hidden here.
     *
     * @param view       the view whose visibility is updated
     * @param scrollY    the scroll Y
     * @param goneToHide true to hide the view as gone, false to hide it as invisible
     */
    protected void updateNonStickyViewVisibility(View view, int scrollY, boolean goneToHide) {
        if (view != null) {
            // Hidden only when scrolled beyond the view's full height. For example, a height of 56
            // hides at a scroll of 57.
            if (scrollY > view.getHeight()) {
                setViewVisibilityFromHere(view, goneToHide ? View.GONE : View.INVISIBLE);
            } else {
                // Only views this class hid are shown again, so visibility set elsewhere is left
                // alone.
                if (isViewSetHiddenFromHere(view)) {
                    setViewVisibilityFromHere(view, View.VISIBLE);
                }
            }
        }
    }

    /**
     * The view's tag records the visibility set here and overwrites any other tag. A non-Integer
     * tag later throws ClassCastException in isViewSetHiddenFromHere.
     */
    private void setViewVisibilityFromHere(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            view.setTag(visibility);
        }
    }

    private boolean isViewSetHiddenFromHere(View view) {
        Integer intTag = (Integer) view.getTag();
        return intTag != null && (intTag == View.INVISIBLE || intTag == View.GONE);
    }

    /**
     * Reset the scroll position to the top of the view.
     */
    public abstract void resetScroll();

    /**
     * Defines if the toolbar will be sticky (not hidden) when scrolling
     *
     * @param sticky true if sticky
     */
    public void setToolbarStickiness(boolean sticky) {
        mStickyToolbar = sticky;
    }

    /**
     * Defines if the notification bar will be sticky (not hidden) when scrolling
     *
     * @param sticky true if sticky
     */
    public void setNotificationBarStickiness(boolean sticky) {
        mStickyNotificationBar = sticky;
    }

    /**
     * Requires mOverscrollableView to be set by initializeUI.
     */
    public int getMaxOverscrollDistance() {
        return mOverscrollableView.getMaxOverscrollDistance();
    }

    public void scrollToViewId(int viewId) {
        mOverscrollableView.scrollToViewId(viewId);
    }

    /**
     * Provides the multiplier applied on the parallax effect
     *
     * @return the parallax effect multiplier
     */
    public float getParallaxMultiplier() {
        return PARALLAX_MULTIPLIER;
    }
}
