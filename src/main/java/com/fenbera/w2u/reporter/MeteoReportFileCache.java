/*
 * Passes the name "meteoreport" to FileCache through its constructor and adds no other members.
 */
package com.fenbera.w2u.reporter;

import android.content.Context;

import com.fenbera.w2u.utils.FileCache;

public class MeteoReportFileCache extends FileCache {

	// Logcat tag
	public static final String LOG = "MeteoReportFileCache";

	public MeteoReportFileCache(Context context) {
		super(context, "meteoreport");
	}

}
