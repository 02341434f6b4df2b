/*
 * Drives a parallax dashboard whose scroll source is an elastic scroll view. initializeUI binds
 * that view and the bottom overscroll background, and inflateInnerLayouts fills the view stubs and
 * then runs initParallax. On each scroll the header is shifted by a multiple of the scroll offset,
 * added to its starting translation. On overscroll a threshold is computed from the offset and the
 * gap between screen and content height. In both cases the superclass then handles the event.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ParallaxScrollViewDashboard extends ParallaxDashboardView {
	private ScrollView mScrollView;
	private View mScrollViewContent;
	private View mContentView;
	private View mHeaderView;
	/**
	 * Header translation captured in initParallax, so scroll-driven movement is added to the
	 * header's layout offset instead of replacing it.
	 */
	private float mHeaderViewInitialTranslationY = 0f;

	public ParallaxScrollViewDashboard(Context context) {
		super(context);
	}

	public ParallaxScrollViewDashboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initializeUI() {
		mOverscrollableView = (ElasticScrollView) findViewById(R.id.pxscrollview_elastic_scrollview);
		mOverscrollableView.setOnScrollListener(this);
		mScrollView = (ScrollView) mOverscrollableView;
		// getChildAt returns null when the scroll view has no child, which is why onOverScrolled
		// checks this field before reading its height.
		mScrollViewContent = mScrollView.getChildAt(0);
		mBottomOverscrollBackgroundView = findViewById(R.id.pxscrollview_bottom_overscsroll_bg_view);
	}

	@Override
	public void inflateInnerLayouts(int contentLayoutResourceId, int headerLayoutResourceId, int topOverscrollBackgroundLayoutResourceId,
									int toolbarLayoutResourceId, int notificationBarLayoutResourceId) {
		mContentView = inflateViewStub(R.id.pxscrollview_content_stub, contentLayoutResourceId);
		mHeaderView = inflateViewStub(R.id.pxscrollview_header_stub, headerLayoutResourceId);
		mTopOverscrollBackgroundView = inflateViewStub(R.id.pxscrollview_top_overscroll_bg_stub, topOverscrollBackgroundLayoutResourceId);
		mToolbarView = inflateViewStub(R.id.pxscrollview_toolbar_stub, toolbarLayoutResourceId);
		mNotificationBarView = inflateViewStub(R.id.pxscrollview_nofitication_bar_stub, notificationBarLayoutResourceId);

		initParallax();
	}

	@Override
	public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {

		setTranslationY(mHeaderView, mHeaderViewInitialTranslationY + PARALLAX_MULTIPLIER * t);
		super.onScrollChanged(v, l, t, oldl, oldt);
	}

	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

		mThreshold = scrollY;

		if (mScrollViewContent != null) {
			// Example: scrollY 300, screen height 1920 and content height 2400 give 300 + (1920 -
			// 2400) = -180; content shorter than the screen raises the threshold instead.
			mThreshold += mScreenHeight - mScrollViewContent.getHeight();
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected void initParallax() {
		if (mContentView != null) {
			setBackgroundColor(mBottomOverscrollBackgroundView, mContentView.getBackground());
		}
		if (mHeaderView != null) {
			mHeaderViewInitialTranslationY = getTranslationY(mHeaderView);
		}
		super.initParallax();
	}


	protected void setBackgroundColor(View parent, Drawable backgroundDrawable) {
		if (parent != null && backgroundDrawable != null) {
			int color = 0;
			// Only a plain color background is copied; any other drawable leaves color 0, which is
			// fully transparent.
			if (backgroundDrawable instanceof ColorDrawable) {
					color = ((ColorDrawable) backgroundDrawable).getColor();
			}
			parent.setBackgroundColor(color);
		}
	}

	@Override
	public void resetScroll() {
		mScrollView.scrollTo(0, 0);
	}
}
