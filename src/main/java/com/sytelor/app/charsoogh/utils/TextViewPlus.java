package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.sytelor.app.android.R;

/**
 * TextView whose typeface comes from an asset path given in XML.
 */
public class TextViewPlus extends AppCompatTextView {

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set the font as a custom typeface
        loadTypefaceFromAttrs(context, attrs);
    }

    /*
     * Load the custom font name from the TextViewPlus attributes.
     */
    private void loadTypefaceFromAttrs(Context context, AttributeSet attrs) {

        // Get the font name as a custom attribute
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        // The path is null when the attribute is absent.
        String fontAsset = styledAttrs.getString(R.styleable.TextViewPlus_customFont);
        // With a missing or unloadable asset, setFontFromAsset returns false and the default
        // typeface stays.
        setFontFromAsset(context, fontAsset);
        // TypedArray is pooled and must be recycled after reading.
        styledAttrs.recycle();
    }

    /*
     * Set the typeface of this TextView to the specified asset filename.
     */
    public boolean setFontFromAsset(Context context, String typeface) {

        Typeface font = null;
        try {
            font = Typeface.createFromAsset(context.getAssets(), typeface);
        } catch (Exception e) {
            Log.e("TextView", "Could not get typeface: " + e.getMessage());
            // Failures are logged and reported through the return value, not thrown.
            return false;
        }
        setTypeface(font);
        return true;
    }
}
