/*
 * Shows meteo reports in a WebView, with a banner ad and two icons: the pencil loads the
 * report-posting page in the same WebView, and the settings icon shows a toast. onCreate picks
 * window features by platform version and hardware menu key, applies the theme from app settings,
 * then inflates the layout. The ad view is paused, resumed and destroyed along with the activity
 * lifecycle, and Back walks the WebView history before closing.
 */
package com.fenbera.w2u.reporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ResHelper;

public class ReporterActivity extends Activity {
	
	// Activity Request Code
	public static final int REQUEST_CODE = 1010101;

	// Logcat tag
	private static final String logTag = ReporterActivity.class.getName();
	
	// Toast message
	private Toast toast;

	// Banner ad
	private AdView adView;

	// Main view
	private WebView webView;
	
	// Icons
	private ImageView writeReportIcon;
	private ImageView settingsReportIcon;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Any exception thrown in this block is caught and ignored, and onCreate goes on with the
		// toast and ad setup below.
		try {

			// Window features must be requested before the content view is set, so this runs
			// first. On newer versions, devices without a menu key get an action bar and those
			// with one get no title; Honeycomb gets an action bar and older versions get no title.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
					requestWindowFeature(Window.FEATURE_ACTION_BAR);
				} else {
					requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				requestWindowFeature(Window.FEATURE_ACTION_BAR);
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}

			super.onCreate(savedInstanceState);

			// The theme key defaults to "1"; the theme is applied before setContentView so that
			// the inflated layout uses it.
			SharedPreferences settings = AppSettings.getAppSettings(this);
			// get theme
			String theme = settings.getString("theme", "1");
			// map a theme
			setTheme(ResHelper.mapTheme(theme));

			// Set activity main layout
			setContentView(R.layout.reporter_activity);
			
			// Set webview
			webView = findViewById(R.id.webview_reports);	
			// JavaScript is enabled before loadUrl so the first page already loads with scripts
			// running.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl("http://www.meteo-service.example/met-reports/getreport.php");
			
			// Set pencil icon
			writeReportIcon = findViewById(R.id.writeReportIcon);
			writeReportIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					webView.loadUrl("http://www.meteo-service.example/met-reports/postreport.php");			
				}
			});
			
			// Set settings icon
			settingsReportIcon = findViewById(R.id.settingsReportIcon);
			settingsReportIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Uses the toast field assigned after the try block; clicks only arrive once
					// onCreate has returned, and by then the field is set.
					toast.setText("Not implemented.");
					toast.show();
				}
			});

		} catch (Exception e) {
		}
		
		// Toast message
		toast = Toast.makeText(this, "",
				Toast.LENGTH_SHORT);

		// Sets main adView
		adView = this.findViewById(R.id.main_add);
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume ad
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		// Pause ad
		if (adView != null) {
			// The ad is paused before super.onPause and resumed after super.onResume, so it only
			// runs while the activity is in the foreground.
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// Cancel toast.
		if (toast != null) {
			// Cancelling hides a toast still on screen once the activity is gone.
			toast.cancel();
		}		
		// Destroy ad
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    // Go back in the web history if there is one, otherwise close the activity
	    if (webView.canGoBack()) {
		    webView.goBack();
		    return;
	    } else {
	    	finish();
	    	// Zero for both animation resources closes the activity without a transition.
	    	overridePendingTransition(0, 0);
	    }
	}

}
