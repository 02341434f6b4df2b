/*
 * Contract for a star rating bar: filled and empty star images, spacing, star count and a
 * fractional rating value.
 */
package com.brarilia.common.ui.dialogs.utils;

import android.graphics.drawable.Drawable;

interface SimpleRatingBar {

    void setFilledDrawable(Drawable drawable);

    void setFilledDrawableRes(int drawableRes);

    void setEmptyDrawable(Drawable drawable);

    void setEmptyDrawableRes(int drawableRes);

    void setStarPadding(int padding);

    int getStarPadding();

    void setNumStars(int numStars);

    int getNumStars();

    void setRating(float rating);

    float getRating();
}
