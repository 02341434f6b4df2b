package com.brarilia.common.ui.ux;

/**
 * A scrolling view that can over-scroll up to a set distance and reports its scrolling to an
 * IOnScrollListener.
 */
public interface IOverscrollable {

    int getMaxOverscrollDistance();

    void setOnScrollListener(IOnScrollListener onScrollListener);

    void scrollToViewId(int id);
}
