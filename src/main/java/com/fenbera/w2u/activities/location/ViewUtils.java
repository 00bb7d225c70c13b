/*
 * Tests whether a point in the parent's coordinates lies inside a view's bounds shifted by its
 * current translation, with the edges counted as inside.
 */
package com.fenbera.w2u.activities.location;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {
    public static boolean hitTest(View v, int x, int y) {
        // Adding 0.5 before truncating rounds positive values; for example, a translation of 2.6
        // becomes 3.
        final int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);
        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }
}
