/*
 * A ListView that can cap its vertical overscroll at a distance set in XML, turns overscroll on
 * when inflated, and forwards scroll and overscroll changes to one IOnScrollListener. The distance
 * comes from the maxOverscrollDistance attribute of the ElasticScrollView styleable. It defaults
 * to 0, which leaves the platform's own limit in place.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.brarilia.common.R;

public class ElasticListView extends ListView implements IOverscrollable {

    private int mMaxYOverscrollDistance = 0;
    private IOnScrollListener mOnScrollListener;

    /**
     * Reads no attributes, so the overscroll cap stays at 0.
     */
    public ElasticListView(Context context) {
        super(context);
    }

    public ElasticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);

    }

    public ElasticListView(Context context, AttributeSet attrs, int defStyle) {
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

    /**
     * Runs only for views inflated from XML, so a view built in code keeps its default overscroll
     * mode.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
    }

    @Override protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A positive attribute replaces the platform's limit. For example, 40px caps the stretch
        // at 40 pixels whatever maxOverScrollY was passed.
        int customMaxYOverscrollDistance = (mMaxYOverscrollDistance > 0) ? mMaxYOverscrollDistance : maxOverScrollY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, customMaxYOverscrollDistance, isTouchEvent);
    }

    @Override protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (mOnScrollListener != null) {
            mOnScrollListener.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override public void setOnScrollListener(IOnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    /**
     * The scroll is posted to the UI thread's queue rather than done at once. It moves the content
     * so that the found view's bottom edge reaches the top.
     */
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
