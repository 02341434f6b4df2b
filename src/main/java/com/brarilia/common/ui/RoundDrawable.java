/*
 * Paints a bitmap as a disc through a clamped BitmapShader, with the disc sized from the current
 * bounds rather than from the bitmap. draw takes the radius from the shorter side of the bounds.
 * With a border it first fills a white disc at that full radius, then paints the bitmap disc,
 * shrunk by the margin, on top, so the margin shows as a ring. Alpha and the color filter reach
 * only the bitmap paint.
 */
package com.brarilia.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to a circle, inset by a margin in pixels; with a border, the margin is drawn
 * as a white ring around it.
 */
public class RoundDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final int mMargin;
    private final boolean mWithBorder;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundDrawable(Bitmap bitmap, int margin, boolean withBorder) {
        mBitmap = bitmap;
        mMargin = margin;
        mWithBorder = withBorder;
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBorderPaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side keeps the circle inside bounds that are not square; e.g. 200x120
        // bounds give radius 60, and with margin 8 the image disc has radius 52 inside an 8-pixel
        // ring.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (mWithBorder) {
            // Drawn first so the image disc painted next covers all of it except the outer band,
            // which is as wide as the margin.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mBorderPaint);
        }
        // Without a border, the margin band is left undrawn and stays transparent.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - mMargin, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size is the bitmap's, but draw fits the circle to whatever bounds are set.
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the bitmap paint takes alpha; the white ring stays opaque.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are never drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
