/*
 * Text-span and view helpers: they build spannable text with a style or color on the first
 * occurrence of a substring, enable or disable a whole view tree, show short toasts and hand out
 * view ids. The substring helpers all end in applySpanToSubstring, which wraps the full text in a
 * SpannableStringBuilder and returns it even when no span is applied.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtility {

    public static String GO_TO_VIEW_INTENT_EXTRA = "target_view_intent_action";

    public static CharSequence applyStyleToSubstring(int style, String fullString, String substringToColor) {
        StyleSpan styleSpan = new StyleSpan(style);
        return applySpanToSubstring(styleSpan, fullString, substringToColor);
    }

    public static CharSequence applyCustomColorToSubstring(Resources res, int colorRid, String fullString, String substringToColor) {
        // The color resource is read as a string and parsed, so it must be in a form that
        // Color.parseColor accepts, such as "#FF8800"; otherwise parseColor throws
        // IllegalArgumentException.
        int color = Color.parseColor(res.getString(colorRid));
        return applyColorToSubstring(color, fullString, substringToColor);
    }

    public static CharSequence applyColorToSubstring(int color, String fullString, String substringToColor) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        return applySpanToSubstring(colorSpan, fullString, substringToColor);
    }

    /**
     * Only the first match is spanned: for "a-b-a" with substring "a", the span covers index 0 up
     * to 1. An empty substring or no match returns the text without styling. With
     * SPAN_INCLUSIVE_INCLUSIVE, text inserted later at either edge of the span also takes the
     * span.
     */
    public static CharSequence applySpanToSubstring(Object span, String fullString, String substringToColor) {
        final Spannable spannable = new SpannableStringBuilder(fullString);

        boolean noSubstring = substringToColor.length() == 0;
        if (!noSubstring &&
                fullString.contains(substringToColor)) {
            int start = fullString.indexOf(substringToColor);
            int end = start + substringToColor.length();

            spannable.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannable;
    }


    /**
     * Walks the tree depth-first and sets the flag on the group itself, on every nested group and
     * on every leaf view.
     */
    public static void setEnabledForAllNestedView(ViewGroup viewGroup, boolean isEnabled) {
        viewGroup.setEnabled(isEnabled);
        if (viewGroup instanceof ViewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    setEnabledForAllNestedView((ViewGroup) child, isEnabled);
                } else {
                    child.setEnabled(isEnabled);
                }
            }
        }
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to View.generateViewId, whose ids do not clash with ids generated at build time
     * for resources.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

}
