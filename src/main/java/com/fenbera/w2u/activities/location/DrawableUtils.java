/*
 * Helper that resets a drawable's state set to empty and ignores null drawables.
 */
package com.fenbera.w2u.activities.location;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    /**
     * A single shared zero-length array, reused for each reset.
     */
    private static final int[] EMPTY_STATE = new int[] {};

    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            // Resetting to an empty state array
            drawable.setState(EMPTY_STATE);
        }
    }

}
