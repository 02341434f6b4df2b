/*
 * A ScrollView that caps vertical overscroll at a distance set in XML and, once content is pulled
 * past either end, smoothly scrolls it back to the nearest valid edge. Each overscroll event
 * reschedules one delayed runnable. Touch tracking stops that runnable from moving the content
 * while a finger is down. Scroll and overscroll changes are also forwarded to one
 * IOnScrollListener.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brarilia.common.R;

public class ElasticScrollView extends ScrollView implements IOverscrollable{

    /**
     * Delay in ms after an over scroll before scrolling back to the target position.
     */
    private static final int BOUNCE_BACK_HACK_DELAY = 50;

    private IOnScrollListener mOnScrollListener;
    private int mMaxYOverscrollDistance = 0;

    /**
     * Set by touch down, cleared by up or cancel. No bounce back happens while the finger is down.
     */
    private boolean mIsTouched = false;
    /**
     * Scroll Y that the runnable returns to: 0 for the top, or the maximum scroll for the bottom.
     */
    private int mBounceBackHackTargetPosition = 0;

    private Runnable mBounceBackHackRunnable = new Runnable() {
        @Override public void run() {
            // If a finger is still down when the delay ends, the runnable does nothing and is not
            // rescheduled here; only a later overscroll event posts it again.
            if (!mIsTouched) {
                smoothScrollTo(getScrollX(),mBounceBackHackTargetPosition);
            }
        }
    };

    public ElasticScrollView(Context context) {
        super(context);
    }

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ElasticScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
        mMaxYOverscrollDistance = styledAttrs.getDimensionPixelSize(R.styleable.ElasticScrollView_maxOverscrollDistance, 0);
        styledAttrs.recycle();
    }

    @Override public int getMaxOverscrollDistance() {
        return mMaxYOverscrollDistance;
    }

    @Override public void setOnScrollListener(IOnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        int customMaxYOverscrollDistance = (mMaxYOverscrollDistance > 0) ? mMaxYOverscrollDistance : maxOverScrollY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, customMaxYOverscrollDistance, isTouchEvent);
    }

    @Override protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnScrollListener != null) {
            mOnScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        // Includes exactly 0, so reaching the top also schedules a return to 0.
        if (scrollY <= 0) {
            mBounceBackHackTargetPosition = 0;
            // Removing before reposting keeps one bounce pending, so a burst of overscroll events
            // fires only 50 ms after the last one.
            removeCallbacks(mBounceBackHackRunnable);
            postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
        } else {
            // A ScrollView hosts one child, whose height is the content height.
            int childHeight = getChildAt(0).getHeight();
            int verticalSpace = getHeight();
            // Distance left before the maximum scroll, where a negative value means past the
            // bottom. For example, a 1000px child in a 600px view at scrollY 430 gives 400 - 430 =
            // -30, so the target becomes 400.
            int overHeadScrollAmount = (childHeight - verticalSpace) - scrollY;
            if (overHeadScrollAmount < 0) {
                mBounceBackHackTargetPosition = childHeight - verticalSpace;
                removeCallbacks(mBounceBackHackRunnable);
                postDelayed(mBounceBackHackRunnable, BOUNCE_BACK_HACK_DELAY);
            }
        }
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Only records whether a finger is down; every event is passed on to ScrollView unchanged.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override public void scrollToViewId(int id) {
        final View childAt = findViewById(id);
        if (childAt != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, childAt.getBottom());
                }
            });
        }
    }

    /**
     * Always reports that vertical scrolling is possible.
     */
    @Override public boolean canScrollVertically(int direction) {
        return true;
    }
}
