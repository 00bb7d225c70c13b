/*
 * Shows stored weather forecasts for a list of locations: a main screen with the current
 * conditions and a row of day cells, and an hourly list for one chosen day. refreshLocations loads
 * the ordered locations from the DAO session and calls showLocation, which fills the main screen
 * through ForecastModel and rebuilds the day row inside scrollView. Tapping a day cell loads that
 * day's hours into hourlyForecasts, and showHourlyForecast turns them into HourForecast rows for
 * the list adapter. Swipes page between locations or click neighbouring day cells through
 * clickDayAt. Updates are requested by starting WeatherUpdateService, and updateReceiver handles
 * the local broadcast it sends back while the activity is resumed; ads are set up only after the
 * consent check answers.
 */
package com.fenbera.w2u;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenbera.w2u.activities.AppCompatThemedActivity;
import com.fenbera.w2u.activities.location.ForecastLocationsActivity;
import com.fenbera.w2u.activities.main.HourForecast;
import com.fenbera.w2u.activities.main.HourForecastAdapter;
import com.fenbera.w2u.activities.settings.MainSettings;
import com.fenbera.w2u.alarms.AlarmNotify;
import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.alarms.AlarmUpdate;
import com.fenbera.w2u.dataService.UpdateStatus;
import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.forecast.ForecastModel;
import com.fenbera.w2u.forecast.ForecastModelException;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.DateTimeUtils;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ForecastHelper;
import com.fenbera.w2u.utils.LocaleManager;
import com.fenbera.w2u.utils.ResHelper;
import com.fenbera.w2u.utils.ServiceSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Listens to the inherited settings preferences from onCreate to onDestroy, to the navigation
 * drawer items, and to the answer of the location permission request that updateReceiver sends.
 */
public class W2UMain extends AppCompatThemedActivity implements SharedPreferences.OnSharedPreferenceChangeListener, NavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback {
    static final String TAG = W2UMain.class.getSimpleName();
    /**
     * Action that updateReceiver is registered for; senders put a "message" extra naming an
     * UpdateStatus value or "ASK_PERMISSIONS", and a boolean "isCurrent" that tells whether the
     * current-location forecast is meant.
     */
    public static final String RECEIVE_DATA_UPDATE_EVENT = "com.fenbera.w2u.intent.action.DATA_UPDATE_EVENT";
    /**
     * Static. It stays null until showGoogleAds runs after consent, and again after onDestroy,
     * which is why every use checks for null.
     */
    static AdView adView;
    /**
     * Taken from the application object in onCreate; every database read in this activity, in
     * showLocation, the day click listener and refreshLocations, goes through it.
     */
    private DaoSession daoSession;
    private TextView refreshTimeView;
    /**
     * Created only by refreshLocations when no location has valid forecasts; it is dismissed on
     * every update result that is not DISABLED, and on resume, pause and destroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Retry dialog for a failed update while no locations exist; the reference lets a second
     * failure see that one is still showing and not stack another on top.
     */
    private AlertDialog alertDialog;
    /**
     * Service settings; read here only for the "lastDataUpdateTime" stamp shown under the day row,
     * with an empty string when it was never set.
     */
    private SharedPreferences prefs;

    private TextView dateOrTimeView;
    private TextView dateOrTimeDayView;
    /**
     * Points at whichever of the ViewSwitcher's two images showLocation is filling; it is
     * reassigned on each call.
     */
    private ImageView weatherImage;

    private ViewSwitcher viewSwitcher;
    // ListView with adapter for hour forecast view.
    private ListView dayListView;
    private HourForecastAdapter adapter;
    /**
     * Rows for the hourly list; showHourlyForecast replaces this list with a new one on each call
     * and then adds each item to the adapter one by one.
     */
    private ArrayList<HourForecast> hourForecasts = new ArrayList<>();
    // HorizontalScrollView for header view.
    HorizontalScrollView scrollView;
    /**
     * Only one of the two is visible at a time; while the hourly list shows, mainScreen is
     * INVISIBLE rather than GONE, and several checks test for INVISIBLE exactly.
     */
    RelativeLayout mainScreen, dayScreen;
    /**
     * Holds the row of day cells; it is opened in onCreate and again whenever showMainScreen
     * returns from the hourly view.
     */
    SlidingDrawer slidingDrawer;
    private ImageView slideHandleImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CountDownTimer countDownTimer;
    /**
     * Icon views of the day cells in row order, one slot per day, kept so clearDayImages can
     * release their drawables before the row is rebuilt or the activity goes away.
     */
    private final ImageView[] dayIcons = new ImageView[10];
    /**
     * A third of the screen width so three day cells fit across; e.g. a 1080 px wide screen gives
     * 360 px columns, and every image size and scroll offset here is derived from it.
     */
    private int columnWidth; // Column width in pixels.
    private int densityDpi = 0;
    /**
     * Pixels taken off the image sizes, set once in onCreate from the density; 0 on densities that
     * match none of its cases.
     */
    private int imageWidthOffset = 0;
    /**
     * Created anew in each onPause to post delayedCleanup; onResume uses the same reference to
     * cancel that post if the activity returns within 500 ms.
     */
    Handler handler;
    /**
     * Touch-down x positions of the main screen and the hour list; on touch-up the distance moved
     * is compared with swipeSensitivity to detect a swipe.
     */
    float swipeStartX, listStartX;
    /**
     * Direction of the last location swipe; showLocation picks the start offset and duration of
     * the city name animation from it.
     */
    boolean slideFromLeft = true;
    /**
     * Mirrors the sliding drawer through its open and close listeners; it starts true because
     * onCreate opens the drawer.
     */
    boolean drawerOpen = true;
    /**
     * Set when a drag starts on the open drawer; the hour list's scroll and touch handlers then
     * restore the open-drawer layout of dayScreen once its bottom lines up with the footer marker,
     * and clear it.
     */
    boolean scrollPending = false;
    /**
     * Index into locations of the location shown; the swipe handler wraps it around at both ends.
     */
    int locationIndex = 0;
    /**
     * Position in dailyForecasts of the day in the hourly list, or -1 when indexOf finds no match;
     * swipes click the cell next to it and back press clicks the cell at it.
     */
    int selectedDayIndex = 0;
    /**
     * Created by showGoogleAds and set back to null once its first ad has loaded and been shown;
     * the day click listener requests an ad only while it is not null.
     */
    InterstitialAd interstitialAd = null;
    ConsentForm consentForm;
    /**
     * Reloads the locations when it receives a message whose what is 6, which only the language
     * branch of onSharedPreferenceChanged sends.
     */
    private final Handler languageChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 6) {
                AppLog.e(TAG, "languageChangeHandler");
                refreshLocations();
            }
        }
    };
    /**
     * Posted 500 ms after onPause and cancelled by onResume, so a short pause keeps the day icons
     * and a longer one releases them.
     */
    private final Runnable delayedCleanup = new Runnable() {
        @Override
        public void run() {
            clearDayImages();
            // Hint to initiate GC for earlier OOM handling.
            System.gc();
        }
    };
    /**
     * Days of the shown location from now on, in the same order as the day cells; refreshLocations
     * compares the first entry's forecast id with the location id to tell whether the day views
     * belong to the location about to be shown.
     */
    private List<DailyForecast> dailyForecasts = new ArrayList<>();
    /**
     * Ties the permission request sent from updateReceiver to the check in
     * onRequestPermissionsResult.
     */
    final private int REQUEST_CODE_ASK_PERMISSIONS = 44;

    /**
     * Hours of the day in the hourly view; the day click listener sets it before calling
     * showHourlyForecast, which reads it, and while it is empty clicks in the hourly view load
     * nothing.
     */
    private List<HourlyForecast> hourlyForecasts = new ArrayList<>();

    /**
     * Locations in the order the database helper returns them; replaced on every refreshLocations.
     */
    List<com.fenbera.w2u.db.Location> locations = new ArrayList<>();
    /**
     * Index to show on the next refreshLocations; showLocation copies locationIndex into it after
     * its screen update, so the choice survives a reload.
     */
    private int pendingLocationIndex = 0;
    /**
     * True while the database has no location with valid forecasts; a failed update then offers
     * the retry dialog.
     */
    private boolean noLocations = false;
    /**
     * Handles update results posted on the local broadcast manager; it is registered in onResume
     * and unregistered in onPause.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            boolean isCurrent = intent.getBooleanExtra("isCurrent", false);
            AppLog.i(TAG, "Received message: " + message);
            // ASK_PERMISSIONS asks for coarse location; the answer comes back in
            // onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
            if ("ASK_PERMISSIONS".equalsIgnoreCase(message)) {
                ActivityCompat.requestPermissions(W2UMain.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);

            } else if (UpdateStatus.RECEIVED.name().equalsIgnoreCase(message)) {

                // New data arrived: the first-run dialog and the spinner close, a snackbar says
                // which forecast changed, and the screen is rebuilt from the database.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                setRefreshIndicator(false);

                message = getString(isCurrent ? R.string.currentLocationForecastUpdated : R.string.forecastUpdated);
                showSnackbar(message);

                refreshLocations();

            } else if (UpdateStatus.UP_TO_DATE.name().equalsIgnoreCase(message)) {

                // Nothing new: the same cleanup and snackbar as above, but no reload, since the
                // stored data did not change.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                setRefreshIndicator(false);

                message = getString(isCurrent ? R.string.currentLocationForecastUpToDate : R.string.forecastUpToDate);
                showSnackbar(message);

            } else if (UpdateStatus.DISABLED.name().equalsIgnoreCase(message)) {

                // DISABLED only logs; dialog and spinner are left as they are, though the changed
                // flag below is still cleared.
                AppLog.i(TAG, "Current location tracking is disabled...");

            } else {

                // Any other message counts as a failure; the snackbar action opens location
                // settings for a current-location failure and wireless settings otherwise.
                if (isCurrent) {
                    Snackbar.make(mainScreen,
                            getString(R.string.currentLocationUpdateFailed),
                            Snackbar.LENGTH_LONG)
                            .setAction(R.string.check, new LocationSettingsListener())
                            .show();

                } else {
                    // The failure text is the update-failed string, a space string and the network
                    // hint, joined in that order.
                    message = getString(R.string.updateFailed) + getString(R.string.empty_space);
                    message = message + getString(R.string.checkNetwork);
                    Snackbar.make(mainScreen, message, Snackbar.LENGTH_LONG)
                            .setAction(R.string.check, new WirelessSettingsListener())
                            .show();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                setRefreshIndicator(false);

                // With no stored locations there is nothing to show, so the user must retry or
                // leave; the isShowing check keeps a single dialog on repeated failures.
                if (noLocations) {
                    if (alertDialog == null || (!alertDialog.isShowing())) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry goes through refreshLocations, which finds the list still
                                // empty and starts a forced update again; Dismiss closes the
                                // activity.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        refreshLocations();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finish();
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(W2UMain.this);
                        // Not cancelable, so back press cannot close the dialog without one of the
                        // two choices.
                        builder.setCancelable(false).setMessage(getString(R.string.tryAgainDialogMessage))
                                .setPositiveButton(getString(R.string.retry), listener)
                                .setNegativeButton(getString(R.string.dismiss), listener);

                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }

            // Clears the settings changed flag after every message, so refreshLocations stops
            // requesting an update once a result has come back; commit writes it before returning.
            settings.edit().putBoolean("changed", false).commit();
        }
    };

    // Implementation of onCreate.
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time for the load duration logged at the end of onCreate.
        long start = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so setting changes made in the settings
        // screens are seen while this activity is paused.
        settings.registerOnSharedPreferenceChangeListener(this);
        prefs = ServiceSettings.getServiceSettings(this);

        setContentView(R.layout.activity_main);

        // Set some parameters.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        AppLog.i(TAG, "Display: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "x" + displayMetrics.densityDpi);
        AppLog.i(TAG, "App is using layout: " + getString(R.string.layoutName));

        // Initialization.
        columnWidth = displayMetrics.widthPixels / 3; // What a luck to have three days in a row!
        densityDpi = displayMetrics.densityDpi;

        // If there is something wrong with densityDpi use default swipeSensitivity=70.
        // Calculate for physical dpi of 160 and scale by densityDpi.
        int swipeSensitivity;
        // Swipe threshold in pixels: 70 at 160 dpi, scaled by density; e.g. 480 dpi gives 480 /
        // 160 * 70 = 210 px. Densities under 100 fall back to 70.
        if (densityDpi < 100) {
            swipeSensitivity = 70;
        } else {
            swipeSensitivity = (int) ((double) densityDpi / DisplayMetrics.DENSITY_DEFAULT * 70);
        }
        AppLog.i(TAG, "SWIPE_SENSITIVITY: " + swipeSensitivity);

        // Initiate main toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name_label);
        }

        // Initiate left sliding navigation drawer.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer button on the toolbar, and syncState matches its icon to the
        // drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Initiate navigation drawer items.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Init swipe to refresh layout.
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        // Pulling down the screen asks the service for a forced update; updateReceiver stops the
        // spinner when the result arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestForecastUpdate();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Moves the spinner's resting position 50 dp down, converted to pixels with the display
        // density.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) (50 * displayMetrics.density));

        daoSession = ((W2UApplication) getApplication()).getDaoSession();

        // Fixes the not exact position of images (sun and similar) on some devices.
        int widthOffset = 0;
        // Per-density trims for the weather images; e.g. a low-density screen gets 15, so a 120 px
        // column gives a main image 2 * 120 - 15 = 225 px high. The second case applies only to a
        // column of exactly 160 px on a high-density screen.
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            widthOffset = 15;
        } else if (columnWidth == DisplayMetrics.DENSITY_MEDIUM && densityDpi == DisplayMetrics.DENSITY_HIGH) {
            widthOffset = 10;
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            widthOffset = 30;
        }
        AppLog.i(TAG, "Calibrating Images with Width: " + columnWidth + " on Images with new Width: " + (columnWidth - widthOffset));

        imageWidthOffset = widthOffset;

        // A horizontal swipe longer than swipeSensitivity pages between locations while the main
        // screen shows and between days otherwise; the listener consumes every event.
        mainScreen = findViewById(R.id.mainappScreen);
        mainScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        swipeStartX = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        float currX = event.getX();
                        // Finger moved left: next location, wrapping from the last to the first;
                        // e.g. with 3 locations, index 2 becomes 0.
                        if ((swipeStartX - currX) > swipeSensitivity) {
                            slideFromLeft = false;
                            if (mainScreen.getVisibility() == View.VISIBLE) {
                                ++locationIndex;
                                if (locationIndex >= locations.size()) {
                                    locationIndex = 0;
                                }
                                // get throws only when locations is empty, where the wrap leaves
                                // index 0; the exception is printed and the screen stays
                                // unchanged.
                                try {
                                    showLocation(locations.get(locationIndex));
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Swipe right 1 day.
                                if (scrollView != null) {
                                    // In the hourly view a left swipe clicks the next day cell;
                                    // clickDayAt ignores an index past the last cell.
                                    clickDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex + 1);
                                }
                            }
                            return true;
                        } else if ((currX - swipeStartX) > swipeSensitivity) {
                            // Finger moved right: previous location, wrapping from the first to
                            // the last; an empty list keeps index 0.
                            slideFromLeft = true;
                            if (mainScreen.getVisibility() == View.VISIBLE) {
                                --locationIndex;
                                if (locationIndex < 0) {
                                    locationIndex = locations.isEmpty() ? 0 : locations.size() - 1;
                                }
                                try {
                                    showLocation(locations.get(locationIndex));
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Swipe left 1 day.
                                if (scrollView != null) {
                                    // clickDayAt ignores -1, so a right swipe on the first day
                                    // does nothing.
                                    clickDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex - 1);
                                }
                            }
                            return true;
                        }
                        break;
                }
                return true;
            }

        });
        slideHandleImage = findViewById(R.id.slideHandleImage);

        dayScreen = findViewById(R.id.mainappScreenDay);
        viewSwitcher = findViewById(R.id.viewSwitcher);
        dayListView = findViewById(R.id.mainCenterOfScreenDay);
        adapter = new HourForecastAdapter(this, R.id.mainCenterOfScreenDay, hourForecasts);
        dayListView.setAdapter(adapter);
        // After a drag of the open drawer stretched dayScreen down to the footer, the first scroll
        // in which dayScreen's bottom meets the marker's top puts dayScreen back above the sliding
        // area and clears scrollPending.
        dayListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollPending && drawerOpen) {
                    Rect dayScreenRect = new Rect();
                    Rect footerMarkerRect = new Rect();
                    boolean doAdjust = false;
                    if (dayScreen.getGlobalVisibleRect(dayScreenRect)) {
                        if (findViewById(R.id.markerForFooter).getGlobalVisibleRect(footerMarkerRect)) {
                            if (dayScreenRect.bottom == (footerMarkerRect.top)) {
                                doAdjust = true;
                            }
                        }
                    }

                    if (doAdjust) {
                        RelativeLayout.LayoutParams dayScreenParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        dayScreenParams.addRule(RelativeLayout.ABOVE, R.id.slidingScroll);
                        // The negative margin of the handle height lets dayScreen reach under the
                        // handle, the same layout onDrawerOpened sets.
                        dayScreenParams.bottomMargin = -getResources().getDimensionPixelSize(R.dimen.id_slideHandleImage_layout_height);
                        dayScreen.setLayoutParams(dayScreenParams);
                        scrollPending = false;
                    }
                }
            }
        });

        // Same swipe rule as the main screen but only between days; it returns false when no swipe
        // happened, so the list still scrolls and its rows still take taps.
        dayListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        listStartX = event.getX();

                        // Same layout restore as in onScroll, also tried at touch-down so it does
                        // not wait for a scroll.
                        if (scrollPending && drawerOpen) {
                            Rect dayScreenRect = new Rect();
                            Rect footerMarkerRect = new Rect();
                            boolean doAdjust = false;
                            if (dayScreen.getGlobalVisibleRect(dayScreenRect)) {
                                if (findViewById(R.id.markerForFooter).getGlobalVisibleRect(footerMarkerRect)) {
                                    if (dayScreenRect.bottom == (footerMarkerRect.top)) {
                                        doAdjust = true;
                                    }
                                }
                            }

                            if (doAdjust) {
                                RelativeLayout.LayoutParams dayScreenParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.MATCH_PARENT
                                );
                                dayScreenParams.addRule(RelativeLayout.ABOVE, R.id.slidingScroll);
                                dayScreenParams.bottomMargin = -getResources().getDimensionPixelSize(R.dimen.id_slideHandleImage_layout_height);
                                dayScreen.setLayoutParams(dayScreenParams);
                                scrollPending = false;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        float currX = event.getX();
                        // A left swipe clicks the next day; returning true keeps the list from
                        // treating this up event as a tap.
                        if ((listStartX - currX) > swipeSensitivity) {
                            // Swipe right 1 day
                            if (scrollView != null) {
                                clickDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex + 1);
                            }
                            return true;

                        } else if ((currX - listStartX) > swipeSensitivity) {
                            // Swipe left 1 day.
                            if (scrollView != null) {
                                clickDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex - 1);
                            }
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        scrollView = findViewById(R.id.scrollView);
        slidingDrawer = findViewById(R.id.slidingDrawer);
        // The drawer starts open, matching the initial true of drawerOpen.
        slidingDrawer.open();
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Open drawer: dayScreen sits above the sliding area and reaches under it by the
                // handle height.
                drawerOpen = true;
                RelativeLayout.LayoutParams dayScreenParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                dayScreenParams.addRule(RelativeLayout.ABOVE, R.id.slidingScroll);
                dayScreenParams.bottomMargin = -getResources().getDimensionPixelSize(R.dimen.id_slideHandleImage_layout_height);
                dayScreen.setLayoutParams(dayScreenParams);
                scrollPending = false;
            }
        });
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                // Closed drawer frees its space: dayScreen extends down to the footer marker.
                drawerOpen = false;
                RelativeLayout.LayoutParams dayScreenParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                dayScreenParams.addRule(RelativeLayout.ABOVE, R.id.markerForFooter);
                dayScreen.setLayoutParams(dayScreenParams);
                scrollPending = false;
            }
        });
        slidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
            @Override
            public void onScrollStarted() {
                // When a drag starts on an open drawer, dayScreen is stretched to the footer at
                // once, and scrollPending tells the list handlers to restore the open layout
                // later.
                if (slidingDrawer.isOpened() && drawerOpen) {
                    RelativeLayout.LayoutParams dayScreenParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    dayScreenParams.addRule(RelativeLayout.ABOVE, R.id.markerForFooter);
                    dayScreen.setLayoutParams(dayScreenParams);
                    scrollPending = true;
                }
            }

            @Override
            public void onScrollEnded() {

            }
        });

        // Main page layout: handle hidden and the shorter sliding area.
        setSlidingLayout(true);

        dateOrTimeView = findViewById(R.id.mainDateOrTime);
        dateOrTimeDayView = findViewById(R.id.mainDateOrTimeDay);
        refreshTimeView = findViewById(R.id.refreshTime);

        TextView websiteTxt = findViewById(R.id.mainWebsiteAddress);
        // The link target is read from a string resource and opened in whatever app handles
        // ACTION_VIEW for it.
        websiteTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.app_company_site_http));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(it);

            }
        });

        AppLog.e(TAG, "End of init");

        // Obtain User's consent status for Google Admob.
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        // Ads are set up only once the consent status is known. UNKNOWN inside the EEA or an
        // unknown region shows the consent form first, and showGoogleAds runs after it closes; any
        // other status shows ads at once. A failed update sets up no ads in this run.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                AppLog.i(TAG, "User's consent status successfully updated to: " + consentStatus.name());
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(W2UMain.this);
                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        AppLog.i(TAG, "Location is EEA or unknown! Asking for consent.");
                        getConsent();
                        return;
                    } else {
                        AppLog.i(TAG, "Not EEA! No need to ask for consent.");
                    }
                }
                showGoogleAds(W2UMain.this);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                AppLog.e(TAG, "User's consent status failed to update: " + errorDescription);
            }
        });

        // Start alarms if needed.
        if (settings.getBoolean("notify", true)) {
            // Each of the three alarms is scheduled only when its setting is on, and a setting
            // never written counts as on.
            AlarmNotify alarm = new AlarmNotify();
            alarm.startScheduling(this.getApplicationContext(), true);
        }

        if (settings.getBoolean("trackLocation", true)) {
            AlarmTracking alarm = new AlarmTracking();
            alarm.startScheduling(this.getApplicationContext(), true);
        }

        if (settings.getBoolean("autoUpdate", true)) {
            AlarmUpdate alarm = new AlarmUpdate();
            alarm.startScheduling(this.getApplicationContext(), true);
        }

        long end = System.currentTimeMillis();
        // Logs how long onCreate took, from the start time taken before super.onCreate.
        AppLog.i(TAG, "Loading the main view lasted for: " + (end - start) + " ms");

    }

    /**
     * Snackbar action for a failed network update; opens the system wireless settings.
     */
    private final class WirelessSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Snackbar action for a failed current-location update; opens the system location settings.
     */
    private final class LocationSettingsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        AppLog.i(TAG, "Restore state");
    }

    // Function for retrieving the privacy policy url.
    final URL privacyPolicyUrl() {
        // Returns null when the resource string is not a valid URL; the error is only logged, and
        // getConsent passes the result to the consent form as is.
        URL url = null;
        try {
            url = new URL(getString(R.string.app_privacy_policy));
        } catch (MalformedURLException e) {
            AppLog.i(TAG, e.getMessage());
        }
        return url;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Granting turns trackLocation on and requests a forced update at once; a denial
                // or an empty result turns it off and says so in a snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    settings.edit().putBoolean("trackLocation", true).commit();
                    // Permission Granted
                    requestForecastUpdate();

                } else {
                    // Permission Denied
                    settings.edit().putBoolean("trackLocation", false).commit();

                    showSnackbar("Location tracking is disabled");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        // Update results are handled only between here and onPause; while paused none reach this
        // receiver, and refreshLocations below reads the database afresh instead.
        super.onResume();

        // Receiver for location and network updates.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(updateReceiver, new IntentFilter(RECEIVE_DATA_UPDATE_EVENT));

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (scrollView == null) {
            scrollView = findViewById(R.id.scrollView);
        }

        // Cancels the cleanup posted by onPause; the icons are cleared directly anyway because
        // refreshLocations rebuilds the day row.
        if (handler != null) {
            handler.removeCallbacks(delayedCleanup);
        }

        clearDayImages();
        // Reloads the list and shows the location remembered in pendingLocationIndex, so returning
        // from the location or settings screens shows current data.
        refreshLocations();

        // AdMob support
        if (adView != null) {
            adView.resume();
        }

        // Reports a screen view named MainScreen to analytics on every resume.
        Tracker t = AppAnalytics.getInstance()
                .get(AppAnalytics.Target.APP);
        t.setScreenName("MainScreen");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        AppLog.e(TAG, "End of onResume");
    }

    // Implementation of onPause. Clean up if needed.
    @Override
    protected void onPause() {
        // Pause the AdView.
        if (adView != null) {
            // Pauses the banner while the activity is not in front; onResume resumes it.
            adView.pause();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // A new Handler on the main thread's looper for each pause; keeping the reference lets
        // onResume cancel exactly this post.
        handler = new Handler();
        handler.postDelayed(delayedCleanup, 500);

        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Releases the dialog, the day icons and the banner before the activity goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        clearDayImages();

        // Destroy the AdView.
        if (adView != null) {
            // The banner is destroyed before the static reference is dropped, so a later activity
            // does not reuse it.
            adView.destroy();
            adView = null;
        }

        // Pairs with the registration in onCreate.
        settings.unregisterOnSharedPreferenceChangeListener(this);

        // Destroy InterstitialAd
        if (interstitialAd != null) {
            interstitialAd = null;
        }

        // Hint to start GC for earlier OOM handling.
        System.gc();

        super.onDestroy();
    }

    private String formatHeadDate(DateTime now) {
        // Fills the localized date format with day, month and year, then prefixes the weekday name
        // from ResHelper using the labelHeadDate pattern.
        String actualDate = getString(R.string.localizedDateFormat,
                now.getDayOfMonth(), now.getMonthOfYear(), now.getYear());
        return getString(R.string.labelHeadDate,
                getString(ResHelper.getDayOfWeekResource(now.getDayOfWeek())),
                actualDate);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLog.d(TAG, "onSharedPreferenceChanged: key = " + key);
        // The posted runnable runs after this callback returns. It relabels three captions and
        // puts the reload message at the front of languageChangeHandler's queue.
        if ("language".equalsIgnoreCase(key)) {
            // The new locale is set before recreate, then the posted runnable below relabels and
            // reloads.
            LocaleManager.setLocale(this);
            recreate();

            new Handler().post(new Runnable() {
                public void run() {
                    TextView labelFeelslike = findViewById(R.id.flslk);
                    labelFeelslike.setText(getText(R.string.FEELS_LIKE));
                    TextView labelHumidity = findViewById(R.id.hmdty);
                    labelHumidity.setText(getText(R.string.HUMIDITY));
                    TextView labelWind = findViewById(R.id.wnd);
                    labelWind.setText(getText(R.string.WIND));

                    Message msg = new Message();
                    msg.what = 6;
                    languageChangeHandler.sendMessageAtFrontOfQueue(msg);
                }
            });

        } else if ("theme".equalsIgnoreCase(key)) {
            // The theme value is read as a string with "1" as the default and mapped to a style
            // before recreate.
            setTheme(ResHelper.mapTheme(sharedPreferences.getString("theme", "1")));
            recreate();

        } else if ("windSpeedUnits".equalsIgnoreCase(key) || "temperature".equalsIgnoreCase(key)) {
            // Only the hourly rows are rebuilt here, in the new unit. The main screen picks up the
            // new units on its next showLocation.
            if (adapter != null && mainScreen.getVisibility() == View.INVISIBLE) {
                // The open day is found by selectedDayIndex, and its rows are rebuilt from the
                // hours already in hourlyForecasts, without a new database read.
                DailyForecast day = dailyForecasts.get(selectedDayIndex);
                showHourlyForecast(day, day.getLocation());
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Asks for a 32-bit RGBA window surface.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    // Updates weather data.
    private void showLocation(final com.fenbera.w2u.db.Location location) {
        // ForecastModel throws when the location has no data; the method then returns before
        // touching the screen or pendingLocationIndex, so the previous location stays on screen.
        final ForecastModel todaysModel;
        try {
            todaysModel = new ForecastModel(location, daoSession, getApplicationContext());
        } catch (ForecastModelException e) {
            AppLog.e(TAG, "Location ID: " + location.getId() + " contains no data: " + e.getMessage());
            return;
        }

        // Callers here are all UI callbacks, so the block runs at once on the main thread, before
        // pendingLocationIndex is set below.
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                String timezone = location.getTimeZone();

                if (dateOrTimeView != null) {
                    // Time and date are those of the location's own time zone, not the device's.
                    DateTime now = DateTimeUtils.getCurrentTimeInZone(timezone);
                    String actualTime = getString(R.string.localizedTimeFormat, now.getHourOfDay(), now.getMinuteOfHour());
                    dateOrTimeView.setText(getString(R.string.labelHeadDateTime, formatHeadDate(now), actualTime));
                }

                // Old icons are released and the old day row removed before a new row is built.
                clearDayImages();

                scrollView.removeAllViews();

                // Main image height is two columns less the offset, width 82% of that; e.g. 360 px
                // columns and offset 0 give 720 px high by 590 px wide.
                int imageSize = 2 * columnWidth - imageWidthOffset;
                int imageSizeHor = (int) (imageSize * 0.82f);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageSizeHor, imageSize);

                // NOTE: There are two identical views for viewSwitcher,
                //  but only one displayed on view.
                // NOTE: We are referencing one of the two views there.
                if (viewSwitcher.getDisplayedChild() != 0) {
                    // Which image gets filled depends on the child displayed now; showNext below
                    // then switches the displayed child.
                    weatherImage = findViewById(R.id.mainWeatherImageF);
                } else {
                    weatherImage = findViewById(R.id.mainWeatherImageB);
                }

                // View sizes for small screens.
                if (columnWidth == DisplayMetrics.DENSITY_MEDIUM &&
                        (densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM)) {

                    // Small-screen case, only for a column of exactly 160 px at low or medium
                    // density: minimum sizes of two columns high and four fifths of that wide,
                    // e.g. 320 by 256 px.
                    weatherImage.setMinimumHeight(2 * columnWidth);
                    weatherImage.setMinimumWidth(2 * columnWidth * 4 / 5);
                } else {
                    weatherImage.setLayoutParams(lp);
                    weatherImage.setAdjustViewBounds(true);
                    weatherImage.setMaxHeight(imageSize);
                    weatherImage.setMaxWidth(imageSizeHor);
                }

                weatherImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                weatherImage.setImageResource(todaysModel.getWeatherTypeIconId());

                int fromX = 300;
                int toX = 0;
                // Animation duration in milliseconds (e.g. 1000 = 1 second).
                long duration = 300;
                // The city name slides in from -300 px over 200 ms after a right swipe, and from
                // 500 px over 300 ms otherwise.
                if (slideFromLeft) {
                    fromX = -300;
                    toX = 0;
                    duration = 200;
                } else {
                    fromX = 500;
                    toX = 0;
                    duration = 300;
                }

                TranslateAnimation move = new TranslateAnimation(
                        fromX, toX, 0, 0);
                move.setDuration(duration);
                move.setFillAfter(true); // Holds position after animation.
                // Switches the ViewSwitcher to its next child on every call.
                viewSwitcher.showNext();

                // The main screen background must be a TransitionDrawable or the cast throws; the
                // transition runs over 500 ms.
                TransitionDrawable transition = (TransitionDrawable) mainScreen
                        .getBackground();
                transition.startTransition(500);

                LinearLayout cityLayout = findViewById(R.id.mainCityName);

                TextView locationName = findViewById(R.id.locationName);
                locationName.setText(ForecastHelper
                        .getForecastLocationShortName(location.getName()));

                ImageView locationMarker = findViewById(R.id.locationMarker);
                {
                    // Only the location with id 0 shows a marker, and its icon follows the
                    // trackLocation setting, which is on when never set.
                    if (location.getId() == 0) {
                        boolean trackLocation = settings.getBoolean("trackLocation", true);
                        locationMarker.setImageResource(trackLocation
                                ? R.drawable.ic_location_on_black_24dp
                                : R.drawable.ic_location_off_black_24dp);
                        locationMarker.setVisibility(View.VISIBLE);

                    } else {
                        locationMarker.setVisibility(View.GONE);
                    }
                }

                cityLayout.startAnimation(move);

                TextView description = findViewById(R.id.mainWeatherDescription);
                description.setText(getText(todaysModel.getWeatherTypeDescriptionId()));

                TextView temperature = findViewById(R.id.mainWeatherTemperature);
                temperature.setText(
                        getString(R.string.labelTempertureDegree, todaysModel.getTemperature()));
                temperature.setTextColor(todaysModel.getTemperatureColor());

                TextView feelsLike = findViewById(R.id.mainWeatherFeelslike);
                feelsLike.setText(
                        getString(R.string.labelTempertureDegree, todaysModel.getFeelsLike()));
                feelsLike.setTextColor(todaysModel.getFeelsLikeColor());

                TextView humidity = findViewById(R.id.mainWeatherHumidity);
                humidity.setText(getString(R.string.labelHumidityPercent, todaysModel.getHumidity()));

                TextView wind = findViewById(R.id.mainWeatherWind);
                final String windSpeed = todaysModel.getWindSpeedText();
                // An empty speed text shows an em dash instead of speed and direction.
                if (!windSpeed.isEmpty()) {
                    final String windDirection = getString(todaysModel.getWindDirectionId());
                    wind.setText(getString(R.string.labelWind, windSpeed, windDirection));
                } else {
                    wind.setText(getText(R.string.em_dash));
                }

                TextView locationNumber = findViewById(R.id.cityNumber);
                StringBuilder sb = new StringBuilder();
                // Shows a 1-based position; a negative index counts as 0 and the modulo keeps the
                // rest in range, e.g. index 4 of 3 locations shows 2 of 3. An empty list shows
                // empty text.
                int locationSize = locations.size();
                if (locationSize != 0) {
                    int currentLocationIndex = locationIndex;
                    int zeroBasedPosition = currentLocationIndex < 0 ? 0 : currentLocationIndex % locationSize;
                    zeroBasedPosition = (zeroBasedPosition + locationSize) % locationSize;
                    sb.append(getString(R.string.labelLocationPointers, zeroBasedPosition + 1, locationSize));
                }
                locationNumber.setText(sb.toString());

                // Creates the day cells of the daily forecast.
                dailyForecasts = ForecastDBHelper.getDailyForecastFromNow(daoSession, location.getId(), timezone);

                // Day cells go into a new horizontal row, one column wide each, in dailyForecasts
                // order, so a cell's index equals its day's index there.
                LinearLayout days = new LinearLayout(getApplicationContext());
                days.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                days.setOrientation(LinearLayout.HORIZONTAL);

                int i = 0;
                for (final DailyForecast forecast : dailyForecasts) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.list_item_day, null);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            columnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(layoutParams);

                    try {
                        // On the main screen a tap loads that day's hours, shows a snackbar if
                        // there are none, and otherwise opens the hourly view. In the hourly view,
                        // tapping the highlighted cell returns to the main screen, and tapping
                        // another loads its hours and moves the highlight. A click that does not
                        // return early ends by requesting an interstitial.
                        final View.OnClickListener dayClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mainScreen.getVisibility() == View.VISIBLE) {
                                    hourlyForecasts = ForecastDBHelper.getHourlyForecastOfDay(
                                            daoSession, forecast.getForecastId(), location.getTimeZone(), forecast.getDay());
                                    if (hourlyForecasts.isEmpty()) {
                                        showSnackbar(getString(R.string.noForecast));
                                    } else {
                                        // We found hourly forecasts, we can then change.
                                        if (mainScreen != null && dayScreen != null &&
                                                mainScreen.getVisibility() == View.VISIBLE) {

                                            // The visibility swap is posted to run after this
                                            // click; loadBannerAd and showHourlyForecast run
                                            // first, while mainScreen is still visible.
                                            try {
                                                new Handler().post(new Runnable() {
                                                    public void run() {
                                                        dayScreen.setVisibility(View.VISIBLE);
                                                        mainScreen.setVisibility(View.INVISIBLE);
                                                        setSlidingLayout(false);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                AppLog.e(TAG, e.getMessage());
                                            }

                                            loadBannerAd();
                                        }
                                        showHourlyForecast(forecast, location);
                                    }
                                } else {
                                    // Tapping the highlighted cell goes back; showLocation then
                                    // rebuilds the row, whose new cells are all unselected.
                                    if (v.isSelected()) {
                                        showMainScreen();
                                        showLocation(forecast.getLocation());
                                        return;
                                    }
                                    // In the hourly view, nothing happens while the current hour
                                    // list is empty. A day without hours leaves the shown day, its
                                    // hours and its highlighted cell as they are, and requests no
                                    // interstitial.
                                    if (!hourlyForecasts.isEmpty()) {
                                        List<HourlyForecast> dayHours = ForecastDBHelper.getHourlyForecastOfDay(
                                                daoSession, forecast.getForecastId(),
                                                location.getTimeZone(), forecast.getDay());
                                        // A day without hours keeps the current day, rows and
                                        // highlight, and skips the interstitial request by
                                        // returning.
                                        if (dayHours.isEmpty()) {
                                            showSnackbar(getString(R.string.noForecast));
                                            return;
                                        } else {
                                            hourlyForecasts = dayHours;
                                            if (mainScreen != null && dayScreen != null &&
                                                    mainScreen.getVisibility() == View.VISIBLE) {
                                                try {
                                                    new Handler().post(new Runnable() {
                                                        public void run() {
                                                            dayScreen.setVisibility(View.VISIBLE);
                                                            mainScreen.setVisibility(View.INVISIBLE);
                                                            setSlidingLayout(false);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    AppLog.e(TAG, e.getMessage());
                                                }

                                                loadBannerAd();
                                            }
                                            showHourlyForecast(forecast, location);
                                        }
                                        // Every cell is unselected before the tapped one is
                                        // selected, so one cell stays highlighted.
                                        if (scrollView != null) {
                                            LinearLayout cells = (LinearLayout) scrollView.getChildAt(0);
                                            if (cells != null) {
                                                int c = cells.getChildCount();
                                                for (int i = 0; i < c; i++) {
                                                    cells.getChildAt(i).setSelected(false);
                                                }
                                            }
                                        }
                                        v.setSelected(true);
                                    }
                                }

                                // Each such click asks for an interstitial while one exists; the
                                // AdMob extras carry the consent choice.
                                if (interstitialAd != null) {
                                    AdRequest adRequest = new AdRequest.Builder()
                                            .addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestExtras())
                                            .build();
                                    interstitialAd.loadAd(adRequest);
                                }
                            }
                        };
                        view.setOnClickListener(dayClickListener);
                    } catch (IndexOutOfBoundsException e) {
                        AppLog.e(TAG, e.getMessage());
                    }
                    TextView txt = view.findViewById(R.id.head);
                    try {
                        // Weekday name of the forecast day; a failure is only logged and the cell
                        // keeps its layout text.
                        txt.setText(getText(ResHelper.getDayOfWeekResource(forecast.getDay().getDayOfWeek())));
                    } catch (Exception e) {
                        AppLog.e(TAG, e.getMessage());
                    }

                    // Stored temperatures are converted for display in the chosen unit, while the
                    // color is computed from the stored value, so it does not change with the
                    // unit.
                    final boolean isCelsius = ForecastHelper.isCelsius(settings);
                    // Temperature min value.
                    {
                        final short originalValue = forecast.getTemperatureMin();
                        TextView min = view.findViewById(R.id.minTemp);
                        min.setText(getString(R.string.labelTempertureDegree,
                                ForecastHelper.getTemperature(originalValue, isCelsius)));
                        min.setTextColor(ForecastHelper.temperatureColor(originalValue));
                    }

                    // Temperature max value.
                    {
                        final short originalValue = forecast.getTemperatureMax();
                        TextView max = view.findViewById(R.id.maxTemp);
                        max.setText(
                                getString(R.string.labelTempertureDegree,
                                        ForecastHelper.getTemperature(originalValue, isCelsius)));
                        max.setTextColor(ForecastHelper.temperatureColor(originalValue));
                    }

                    // Slot i of dayIcons takes the icon of the i-th day cell.
                    dayIcons[i] = view.findViewById(R.id.image);
                    try {
                        dayIcons[i].setAdjustViewBounds(true);
                        // Icons are capped at a column plus 20 px less twice the offset; e.g. 360
                        // px columns with offset 10 give 360 px.
                        dayIcons[i].setMaxHeight(columnWidth + 20 - imageWidthOffset * 2);
                        dayIcons[i].setMaxWidth(columnWidth + 20 - imageWidthOffset * 2);
                        dayIcons[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        dayIcons[i].setImageResource(
                                ResHelper.weatherIconId(forecast.getWeatherType(), getApplicationContext(), settings));
                    } catch (Exception e) {
                        // Any failure while setting up the icon falls back to the not_assigned
                        // drawable.
                        dayIcons[i].setImageResource(R.drawable.not_assigned);
                    }
                    i++;

                    // Added the single day cell
                    days.addView(view);
                }

                // The new row becomes the only child of scrollView, which clickDayAt and
                // selectDayAt read as getChildAt(0).
                scrollView.addView(days);

                if (refreshTimeView != null) {
                    // The stamp comes from the service settings; an unset value is passed on as an
                    // empty string.
                    refreshTimeView.setText(ForecastHelper.getLastUpdateStamp(getApplicationContext(),
                            prefs.getString("lastDataUpdateTime", "")));
                }
            }
        });
        // Remembers the index just shown for the next refreshLocations.
        pendingLocationIndex = locationIndex;
    }

    // Removes previously loaded condition icons from imageviews.
    // Helps to prevent OutOfMemoryErrors.
    private void clearDayImages() {
        // Ten matches the length of dayIcons; emptied slots are set to null so the views can be
        // collected.
        for (int i = 0; i < 10; i++) {
            if (dayIcons[i] != null) {
                dayIcons[i].setImageDrawable(null);
                dayIcons[i] = null;
            }
        }
    }

    /**
     * Reloads the ordered locations and shows the remembered one. With an empty list it instead
     * shows a cancelable first-run dialog and forces an update, whose broadcast result calls back
     * here on success or offers retry on failure.
     */
    final void refreshLocations() {
        AppLog.e(TAG, "getLastCityOrByOrderAsc");
        long t1 = System.currentTimeMillis();
        locations = ForecastDBHelper.getLocationsByOrderOfValidForecasts(daoSession);
        long t2 = System.currentTimeMillis();
        // Integer division by 1000, so anything under a second is logged as 0.
        AppLog.i(TAG, "Fetching LocationsByOrder from db lasted for: " + ((t2 - t1) / 1000) + " seconds");

        if (locations.isEmpty()) {
            // There is no suitable locations stored in db, time to refresh forecast data.
            noLocations = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Any earlier dialog is dismissed above so only one first-run dialog exists.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.firstTimeDialogTitle));
            progressDialog.setMessage(getString(R.string.firstTimeDialogMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Cancelling the first-run dialog closes the activity, since there is nothing to show
            // without data.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });

            progressDialog.show();

            // The same forced request as requestForecastUpdate, without the pull-down spinner.
            Intent updateServiceIntent = new Intent(this, WeatherUpdateService.class);
            updateServiceIntent.putExtra("FORCE", true);
            startService(updateServiceIntent);

            return;
        } else {
            noLocations = false;
        }

        com.fenbera.w2u.db.Location location;
        // If the list shrank and the remembered index no longer fits, the first location is shown
        // instead, and the hourly view is closed so it cannot show a day of a vanished location.
        // It is closed too when the index now names another location than the days shown.
        if (pendingLocationIndex >= 0 && pendingLocationIndex < locations.size()) {
            location = locations.get(pendingLocationIndex);
        } else {
            location = locations.get(0);
            pendingLocationIndex = 0;
            if (mainScreen.getVisibility() == View.INVISIBLE) {
                showMainScreen();
            }
        }
        // dailyForecasts still holds the days of the previous showLocation, so its first forecast
        // id tells which location the day cells belong to.
        if (!dailyForecasts.isEmpty() && dailyForecasts.get(0).getForecastId() != location.getId()) {
            showMainScreen();
        }
        // locationIndex follows pendingLocationIndex here, so swipes continue from the shown
        // location.
        locationIndex = pendingLocationIndex;
        showLocation(location);

        // If settings changed, request updated forecast now.
        if (settings.getBoolean("changed", false)) {
            // The changed flag stays set until updateReceiver clears it on the next result, so a
            // reload before then asks again.
            requestForecastUpdate();
        }

        // If hourly forecast view visible, select the last selected day if needed.
        if (mainScreen.getVisibility() == View.INVISIBLE) { // Must be invisible rather than gone.
            // Re-highlights the open day, since showLocation just rebuilt the row with all cells
            // unselected.
            selectDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex);
        }

    }

    /**
     * Returns to the main screen only when the hourly view is showing; the swap is posted like the
     * reverse swap in the day click listener, and a new banner is requested.
     */
    private void showMainScreen() {

        if (mainScreen != null && dayScreen != null) {
            if (dayScreen.getVisibility() != View.VISIBLE) {
                return;
            }

            try {
                new Handler().post(new Runnable() {
                    public void run() {
                        dayScreen.setVisibility(View.INVISIBLE);
                        mainScreen.setVisibility(View.VISIBLE);
                        slidingDrawer.open();
                        setSlidingLayout(true);
                    }
                });
            } catch (Exception e) {
                AppLog.e(TAG, e.getMessage());
            }

            loadBannerAd();
        }
    }

    // Function for building ad arguments used when showing Admob ads.
    private Bundle createAdRequestExtras() {
        Bundle extras = new Bundle();
        // With non-personalized consent the AdMob extras get npa set to "1"; for any other status
        // the bundle stays empty.
        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            extras.putString("npa", "1");
        }
        return extras;
    }

    // Function for loading a Banner AdMob ad.
    final void loadBannerAd() {
        // Does nothing until showGoogleAds has set adView.
        if (adView == null) {
            return;
        }
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestExtras())
                .build();
        adView.loadAd(request);
    }

    private void setSlidingLayout(boolean isMainPage) {
        // The main page hides the handle and uses the shorter height; the hourly view shows the
        // handle and the full height. Both keep the sliding area above the footer marker.
        slideHandleImage.setVisibility(isMainPage ? View.GONE : View.VISIBLE);
        int h = getResources().getDimensionPixelSize(
                isMainPage ? R.dimen.slidingScrollHeightWithoutHandle : R.dimen.id_slidingScroll_layout_height);
        RelativeLayout.LayoutParams slidingScrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, h);
        slidingScrollParams.addRule(RelativeLayout.ABOVE, R.id.markerForFooter);
        findViewById(R.id.slidingScroll).setLayoutParams(slidingScrollParams);
    }

    // Builds hourly forecast of the selected day.
    private void showHourlyForecast(final DailyForecast forecast, final com.fenbera.w2u.db.Location location) {
        // Reads hours from hourlyForecasts, so callers set that field first; selectedDayIndex
        // becomes -1 when forecast is not in dailyForecasts.
        selectedDayIndex = dailyForecasts.indexOf(forecast);
        final int dayIndex = selectedDayIndex;
        if (adapter != null) {
            adapter.clear();
        }

        hourForecasts = new ArrayList<>();

        int pos = 0;

        // Hours whose model cannot be built are logged and left out of the list.
        for (HourlyForecast hourlyForecast : hourlyForecasts) {

            ForecastModel model;
            try {
                model = new ForecastModel(location, hourlyForecast, forecast, getApplicationContext());
            } catch (ForecastModelException e) {
                AppLog.e(TAG, e.getMessage());
                continue;
            }

            // Loads forecast data into a custom object.
            HourForecast hourForecast = new HourForecast();
            hourForecast.resourceId = model.getWeatherTypeIconId();
            hourForecast.hour = getString(R.string.labelHourOfDay, model.getForecastTime().getHourOfDay());
            hourForecast.rainfallamount = model.getRainfallAmount();
            hourForecast.temp = model.getTemperature();
            hourForecast.tempColor = model.getTemperatureColor();
            hourForecast.feelsLike = model.getFeelsLike();
            hourForecast.feelsLikeColor = model.getFeelsLikeColor();
            hourForecast.humidity = model.getHumidity();
            hourForecast.uv = model.getUvIndex();
            hourForecast.uvColor = model.getUvIndexColor();
            hourForecast.wind = model.getWindSpeedText();
            hourForecast.winddirection = getString(model.getWindDirectionId());

            // pos counts the hours before the start of the day, so the list opens at that day's
            // first hour; e.g. two earlier hours select row 2.
            if (model.getForecastTime().isBefore(forecast.getDay())) {
                ++pos;
            }

            hourForecasts.add(hourForecast);
        }

        if (dayListView != null) {
            dayListView.setSelection(pos);
            dayListView.requestFocus();
        }

        // Fills the header with the place name and the day, then hands the rows to the adapter.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dateOrTimeDayView != null) {
                    String cityName = ForecastHelper.getForecastLocationName(getApplicationContext(),
                            forecast.getLocation().getName(), forecast.getForecastId());
                    String dayMonth = formatHeadDate(forecast.getDay());
                    dateOrTimeDayView.setText(getString(R.string.labelHourlyViewHeader, cityName, dayMonth));
                }
                for (HourForecast forecast : hourForecasts) {
                    adapter.add(forecast);
                }
                adapter.notifyDataSetChanged();

                // Scrolls the header line of weather week forecast so that the selected index
                // is on the left side of horizontal scroll view. Hard coded values adjusted in the
                // way that one can see that both head line and the hour forecast list will scroll
                // together.
                if (dayIndex >= 0 && dayIndex < 10) {
                    // Scrolls so the selected day is second from the left with the day before it
                    // visible, or first for day 0; e.g. day 3 with 360 px columns scrolls to x =
                    // (3 - 1) * 360 = 720.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            int offset = (dayIndex == 0) ? 0 : 1;
                            int x = (dayIndex * columnWidth) - (offset * columnWidth);
                            scrollView.smoothScrollTo(x, scrollView.getBottom());
                        }
                    });

                    // Selects the current index.
                    W2UMain.selectDayAt((LinearLayout) scrollView.getChildAt(0), dayIndex);
                }

            }
        });
    }

    // Highlights the weather forecast cell of selected day on the weather week screen.
    private static void selectDayAt(LinearLayout cells, int dayIndex) {
        // Marks a cell selected without clicking it; a missing row or an out-of-range index is
        // ignored, and dithering is switched off on the cell background.
        if (cells == null) {
            return;
        }
        int c = cells.getChildCount();
        if (dayIndex >= 0 && dayIndex < c) {
            RelativeLayout cell = (RelativeLayout) cells.getChildAt(dayIndex);
            cell.setSelected(true);
            cell.getBackground().setDither(false);
        }
    }

    // Triggers a click event programmatically on the weather forecast cell of selected day on the weather week screen.
    static void clickDayAt(LinearLayout cells, int dayIndex) {
        // performClick runs the cell's day click listener, so swipes and back press share its
        // behavior; an out-of-range index does nothing.
        if (cells == null) {
            return;
        }
        int c = cells.getChildCount();
        if (dayIndex >= 0 && dayIndex < c) {
            RelativeLayout cell = (RelativeLayout) cells.getChildAt(dayIndex);
            cell.performClick();
            cell.getBackground().setDither(false);
        }
    }

    private void showSnackbar(String messageString) {
        // Every snackbar here is attached to mainScreen.
        Snackbar.make(mainScreen, messageString, Snackbar.LENGTH_LONG).show();
    }

    private void setRefreshIndicator(boolean refreshing) {
        // Guards calls made before onCreate has found the layout.
        if (swipeRefreshLayout == null) {
            return;
        }

        swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.generalsettings) {

            // Opens the main settings without a transition animation.
            Intent settingsIntent = new Intent(this, MainSettings.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(settingsIntent);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In the hourly view, back clicks the selected day cell, which the day click listener
        // treats as a return to the main screen.
        if (dayScreen.getVisibility() == View.VISIBLE) {
            clickDayAt((LinearLayout) scrollView.getChildAt(0), selectedDayIndex);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int nId = item.getItemId();

        // Each branch either opens a screen, starts an update or shares the app; unknown items
        // fall through to closing the drawer.
        if (nId == R.id.setlocation) {
            // Handle the Select Location item.
            Intent locationConfIntent = new Intent(this, ForecastLocationsActivity.class);
            locationConfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(locationConfIntent);
        } else if (nId == R.id.refresh) {
            // Handle the Refresh Forecasts menu item.
            requestForecastUpdate();
        } else if (nId == R.id.generalsettings) {
            // Handle the Main Settings menu item.
            Intent settingsIntent = new Intent(this, MainSettings.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(settingsIntent);
        } else if (nId == R.id.shareapp) {
            // Handle the Share Menu menu item.
            // Share page option.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            // Plain-text share offered through the system chooser.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_app));
            startActivity(Intent.createChooser(shareIntent, "How do you want to share?"));
        } else if (nId == R.id.rateApp) {
            // Handle the Rate App menu item.
            // Try Google play.
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            // Opens the store app by market URI and falls back to the store web page when no app
            // handles it.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" +
                                getPackageName())));
            }
        } else if (nId == android.R.id.home) {
            onBackPressed();
        }

        // Every item, handled or not, closes the drawer and reports the event as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    final void requestForecastUpdate() {
        // Shows the spinner first; updateReceiver hides it when the service reports back.
        setRefreshIndicator(true);
        Intent updateServiceIntent = new Intent(this, WeatherUpdateService.class);
        updateServiceIntent.putExtra("FORCE", true);
        startService(updateServiceIntent);
    }

    static void showGoogleAds(final W2UMain activity) {
        // Static and given the activity explicitly: it fills the static adView from that
        // activity's layout, hides the debug ad view, loads a banner and prepares an interstitial
        // that day clicks will load.
        AppLog.d(TAG, "Showing Google Ads.");
        // AdMob details.
        MobileAds.initialize(activity, "ca-app-pub-XXXXXXXXXXXXXXXX~YYYYYYYYYY");

        adView = activity.findViewById(R.id.main_add);
        activity.findViewById(R.id.main_add_debug).setVisibility(View.GONE);
        activity.loadBannerAd();

        activity.interstitialAd = new InterstitialAd(activity);
        activity.interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/ZZZZZZZZZZ");
        // The interstitial is shown as soon as an ad loads, then dropped with its listener, so
        // later day clicks request no more.
        activity.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Display the ad.
                activity.interstitialAd.show();
                activity.interstitialAd.setAdListener(null);
                activity.interstitialAd = null;
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    // Obtains user's consent status.
    final void getConsent() {
        // The form offers both personalized and non-personalized ads. It is shown only after
        // loading and only if the activity is not finishing; closing it sets up ads whatever the
        // choice, and a form error sets up none.
        consentForm = new ConsentForm.Builder(this, privacyPolicyUrl())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (isFinishing()) {
                            return;
                        }
                        AppLog.i(TAG, "Consent form loaded successfully.");
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        AppLog.i(TAG, "Consent form was displayed.");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        AppLog.i(TAG, "Consent form was closed. Showing ads for status: " + consentStatus.name());
                        showGoogleAds(W2UMain.this);
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        AppLog.e(TAG, "Consent form error: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading is asynchronous; the form appears from onConsentFormLoaded.
        consentForm.load();
    }
}
