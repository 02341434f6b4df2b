/*
 * Replaces the app's built-in typefaces with a font loaded from assets by rewriting static fields
 * of Typeface through reflection. It first points every entry of the system font map at the new
 * typeface, then sets one named static field such as SANS_SERIF to it. Any reflection or asset
 * failure propagates to the caller as the thrown Exception.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {

    /**
     * Using reflection to override default typeface
     *
     * @param context                    to work with assets
     * @param defaultFontNameToOverride  e.g. "SANS_SERIF"
     * @param customFontFileNameInAssets e.g. "app_font.ttf"
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) throws Exception {
        final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

        final Field defaultFontTypefaceField = Typeface.class.getDeclaredField("sSystemFontMap");
        defaultFontTypefaceField.setAccessible(true);
        Map<String, Typeface> sSystemFontMap = (Map<String, Typeface>) defaultFontTypefaceField.get(null);
        // Every family in the map, not only the one named, gets the same custom typeface, so all
        // families render with one font.
        for (Map.Entry<String, Typeface> pair : sSystemFontMap.entrySet()) {
            pair.setValue(customFontTypeface);
        }
        // The map was changed in place, so this stores the same reference back.
        defaultFontTypefaceField.set(null, sSystemFontMap);

        // The name must be a static field of Typeface, such as "SANS_SERIF" or "DEFAULT"; any
        // other name throws NoSuchFieldException.
        final Field defaultFontField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
        defaultFontField.setAccessible(true);
        defaultFontField.set(null, customFontTypeface);
    }
}
