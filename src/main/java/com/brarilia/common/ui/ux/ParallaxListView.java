/*
 * A list that allows a single header and moves it at half the scroll speed. It replaces the scroll
 * offset it reports with one estimated from the first visible row. It then shifts the header by
 * half of how far the header has left the top, and by half of any overscroll.
 */
package com.brarilia.common.ui.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ParallaxListView extends ElasticListView {

    private static final float PARALLAX_MULTIPLIER = 0.5f;

    private float mHeaderViewInitialTranslationY = 0;
    private View mHeader;

    public ParallaxListView(Context context) {
        super(context);
    }

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public void addHeaderView(View v) {
        super.addHeaderView(v);
        // The check runs after the header is added, so a second call throws with two headers
        // already in place.
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        mHeader = v;
        mHeaderViewInitialTranslationY = getTranslationY(mHeader);
    }

    @Override public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        if (getHeaderViewsCount() > 1) {
            throw new IllegalStateException("parallax list view has only one header");
        }
        mHeader = v;
        mHeaderViewInitialTranslationY = getTranslationY(mHeader);
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View firstChild = getChildAt(0);
        // The estimate assumes every row is as tall as the first visible one. With row 2 first,
        // 100px rows, its top at -30 and no header translation, t = 30 + 0 + 200 = 230.
        t = firstChild == null ? t : -firstChild.getTop() + (int) getTranslationY(mHeader) + getFirstVisiblePosition() * firstChild.getHeight();
        super.onScrollChanged(l, t, oldl, oldt);

        int top = -mHeader.getTop();

        // Positive once the header's top has moved above the list's top edge. For example, a top
        // of -80 shifts the header down by 40 from its starting translation.
        if (top > 0) {
            slowDownHeaderViewTranslation(top);
        }
    }

    private float getTranslationY(View view) {
        float translationY = 0;
        if (view != null) {
            translationY = view.getTranslationY();
        }
        return translationY;
    }

    private void setTranslationY(View view, float translationY) {
        if (view != null) {
            view.setTranslationY(translationY);
        }
    }

    @Override public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        slowDownHeaderViewTranslation(scrollY);
    }

    private void slowDownHeaderViewTranslation(int top) {
        if (mHeader != null) {
            setTranslationY(mHeader, mHeaderViewInitialTranslationY + top * PARALLAX_MULTIPLIER);
        }
    }
}
