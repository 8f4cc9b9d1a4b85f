/*
 * Loads a font file from the app's assets and writes it by reflection into a named static field of
 * Typeface, so text that later uses that face draws with the asset's font.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (e.g. "SERIF") with a font from the assets.
 */
public class FontManager {

    /**
     * A missing or unreadable asset throws from createFromAsset, so the caller can fall back to
     * another font. A failure to set the field is swallowed and leaves the system face in place.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // Lifts Java's access checks so the field can be written even where the language would
            // refuse it.
            field.setAccessible(true);
            // The null receiver selects the static field, so the change applies to the whole
            // process.
            field.set(null, typeface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
