/*
 * Points the shared FileCache at the "admore" name, where AdMore stores its downloaded ad images.
 */
package com.fenbera.w2u.admore;

import android.content.Context;

import com.fenbera.w2u.utils.FileCache;

public class AdMoreFileCache extends FileCache {
    public static final String LOG = AdMoreFileCache.class.getSimpleName();

    public AdMoreFileCache(Context context) {
        super(context, "admore");
    }
}
