/*
 * A TextView whose typeface comes from the current theme's fontpath attribute: when that attribute
 * resolves to a string, the string is loaded as an asset path, and otherwise the default typeface
 * is kept.
 */
package com.fenbera.w2u;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Application custom TextView class
 */
public class W2UTextView extends TextView {

    public W2UTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedValue typefaceValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.fontpath, typefaceValue, true);

        Typeface customFont = Typeface.DEFAULT;
        if (typefaceValue.string != null) {
            customFont = Typeface.createFromAsset(context.getAssets(), (String) typefaceValue.string);
        }

        setTypeface(customFont);
    }
}
