package com.brarilia.common.ui.ux;

import android.view.View;

/**
 * Receives the scroll and over-scroll positions of an IOverscrollable view.
 */
public interface IOnScrollListener {

    void onScrollChanged(View view, int l, int t, int oldl, int oldt);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
}
