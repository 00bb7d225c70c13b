/*
 * Shows a weather map in a WebView that loads a local page, and drives it from native controls: an
 * hour seek bar, hour step buttons, four day buttons and eight layer buttons. These controls share
 * the selected local date, hour, time zone and layer type. Each change converts that local date
 * and hour to a UTC date and hour, then calls a JavaScript function in the page to redraw. With
 * location permission, a position is stored in preferences and sent on a worker thread to two HTTP
 * endpoints that return a time zone ID, which then drives the day buttons and clock label; without
 * it, London's clock and a default position are used. Banner, interstitial and app-open ads load
 * alongside, and a main-thread Handler refreshes the banner every 90 seconds between onResume and
 * onPause.
 */
package com.fenbera.w2u

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.support.v7.app.AppCompatActivity
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.io.readText
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * State below is read and written on the main thread; fetchTimeZone's worker thread only does the
 * HTTP calls and one preference write, then hands back through runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Counts banner refresh ticks since an interstitial was last shown; with a threshold of 1 in
     * adRefreshRunnable, any tick that finds a loaded interstitial and no ad on screen shows it.
     */
    private var interstitialAdCounter = 0
    private lateinit var adView: AdView
    /**
     * Null until a load succeeds, and set back to null when a load fails; a successful reload
     * after dismissal replaces it.
     */
    private var interstitialAd: InterstitialAd? = null
    private var appOpenAd: AppOpenAd? = null  // Dodajemo App Open Ad objekat
    private val appOpenAdUnitId = "YOUR_APP_OPEN_AD_UNIT_ID"  // Tvoj App Open Ad Unit ID
    /**
     * Milliseconds from System.currentTimeMillis at the moment the app-open ad loaded;
     * isAppOpenAdAvailable measures the ad's age against this.
     */
    private var appOpenAdLoadTime: Long = 0  // Vreme učitavanja App Open Ad-a
    private lateinit var btnGeoLocate: ImageButton
    private lateinit var btnLeft: ImageButton
    private lateinit var btnRight: ImageButton
    private lateinit var webView: WebView
    private lateinit var tvCurrentHour: TextView
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    private lateinit var hourSeekBar: SeekBar
    /**
     * Used only for the banner refresh chain; the seek bar listener and the step buttons create
     * their own Handlers.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var tvUtcTime: TextView
    private lateinit var tvLocalTime: TextView
    /**
     * Set by the full-screen callbacks of both the interstitial and the app-open ad, so neither
     * kind is shown while the other is on screen.
     */
    private var isAdShowing = false
    private lateinit var btnCld: ImageButton
    private lateinit var btnTmp2m: ImageButton
    private lateinit var btnTmp850mb: ImageButton
    private lateinit var btnPcp: ImageButton
    private lateinit var btnRain: ImageButton
    private lateinit var btnSnow: ImageButton
    private lateinit var btnWind: ImageButton
    private lateinit var btnWind100: ImageButton
    /**
     * yyyyMMdd strings filled by initializeDates; updateButtonStyle compares them to currentDate
     * as plain strings.
     */
    private var yesterdayDate: String = ""
    private var todayDate: String = ""
    private var tomorrowDate: String = ""
    private var dayAfterTomorrowDate: String = ""
    /**
     * Short weekday labels in the device locale for the day buttons, formatted in the same zone as
     * the date strings above.
     */
    private var yesterdayDateButton: String = ""
    private var todayDateButton: String = ""
    private var tomorrowDateButton: String = ""
    private var dayAfterTomorrowDateButton: String = ""
    /**
     * initializeDates resets both formatters' time zone each time, so updateCurrentHourIfNeeded
     * parses with whatever zone was set last.
     */
    private val internalFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault()) // Interni format
    private val buttonFormat = SimpleDateFormat("EEE", Locale.getDefault())        // Samo dan u nedelji
    /**
     * Selected local date as yyyyMMdd and selected hour as digits without a leading zero ("0" to
     * "23"); the seek bar and step buttons parse the hour with toInt, so it must stay in that
     * form.
     */
    private var currentDate = ""
    private var currentHour = ""
    /**
     * Zone ID that convertLocalTimeToUtc applies to currentDate and currentHour; it is set in
     * onCreate with permission, in onRequestPermissionsResult, and after a zone lookup in
     * fetchTimeZone.
     */
    private var currentTimeZone = ""
    /**
     * Layer key sent to the page; "wind10m" and "wind100m" go to loadWindData, every other key
     * goes to changeWeatherLayer with the "png" data type.
     */
    private var currentWeatherType = "pcp"
    /**
     * Used only by updateCurrentDateTime, which sets both to London's zone; convertLocalTimeToUtc
     * and the get*Date helpers declare their own local formatters of the same name.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val hourFormat = SimpleDateFormat("H", Locale.getDefault())
    /**
     * Both codes are matched in onRequestPermissionsResult to pick a branch.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1000
    private val POST_NOTIFICATIONS_REQUEST_CODE = 1001
    /**
     * The location lookup starts before setContentView, but its Task listener runs on the main
     * thread only after onCreate returns, by which time webView and the other views have been
     * assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Without both permissions, a request for fine and coarse location is made, and its answer
        // arrives later in onRequestPermissionsResult.
        if (!hasLocationPermission()) {
            requestLocationPermission()
        } else {
            getUserLocation()
        }
        // Must come before any findViewById; setupButtonClickListeners and updateButtonStyles in
        // the permitted branch below look up views.
        setContentView(R.layout.activity_weather_map)
        MobileAds.initialize(this)
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // Starts the 90-second banner refresh, which also shows a loaded interstitial. onResume
        // drops this post and posts it anew, so one refresh chain runs.
        handler.postDelayed(adRefreshRunnable, 90000)
        loadInterstitialAd()
        loadAppOpenAd()  // Učitaj App Open Ad odmah na startu aplikacije

        // Without permission the date and hour come from London's clock, and the day buttons are
        // not set up yet; they are set up in either branch of onRequestPermissionsResult. With
        // permission the date, hour and day buttons all follow the zone stored in preferences.
        if (!hasLocationPermission()) {
            updateCurrentDateTime()
        } else {
            currentDate = getLocalDate(this)
            currentHour = getLocalHour(this)
            currentTimeZone = getTimezoneFromShared(this)
            val timeZone = TimeZone.getTimeZone(getTimezoneFromShared(this))
            initializeDates(timeZone)
            setupButtonClickListeners()
            updateButtonStyles()
        }

        webView = findViewById(R.id.webView)
        btnGeoLocate = findViewById(R.id.btnGeoLocate)
        btnLeft = findViewById(R.id.btnLeft)
        btnRight = findViewById(R.id.btnRight)
        hourSeekBar = findViewById(R.id.hourSeekBar)
        hourSeekBar.max = 23
        // currentHour was set in both branches above, and its 0 to 23 range fits max = 23.
        hourSeekBar.progress = currentHour.toInt()
        tvCurrentHour = findViewById(R.id.tvCurrentHour)
        updateCurrentHourDisplay()
        // Progress set from code (step buttons, day buttons, updateTimes) reaches
        // onProgressChanged with fromUser false and is ignored, so only user drags redraw through
        // this listener.
        hourSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // A single Handler belongs to this listener, so removeCallbacksAndMessages(null) drops
            // the wind load still pending from the previous position; during a drag only a
            // position held for 300 ms loads.
            var handler = Handler(Looper.getMainLooper())
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    currentHour = progress.toString()
                    updateCurrentHourDisplay()
                    // The page works in UTC, so the local hour is converted first; for example,
                    // local hour 1 in a zone at UTC+2 becomes hour 23 of the previous UTC day.
                    val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
                    Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
                    Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
                    if (currentWeatherType == "wind10m" || currentWeatherType == "wind100m") {
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed({
                            loadWindDataKotlin(serverDate, serverHour, currentWeatherType)
                        }, 300)  // Čekaj 300 ms nakon zadnjeg pomeranja
                    } else {
                        // Image layers are redrawn at once on every progress step, without the
                        // delay that wind loads get.
                        callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        tvUtcTime = findViewById(R.id.tvUtcTime)
        tvLocalTime = findViewById(R.id.tvLocalTime)
        btnCld = findViewById(R.id.btnCld)
        btnTmp2m = findViewById(R.id.btnTmp2m)
        btnTmp850mb = findViewById(R.id.btnTmp850mb)
        btnPcp = findViewById(R.id.btnPcp)
        btnRain = findViewById(R.id.btnRain)
        btnSnow = findViewById(R.id.btnSnow)
        btnWind = findViewById(R.id.btnWind)
        btnWind100 = findViewById(R.id.btnWind100)
        // The page's changeWeatherLayer, loadWindData and setMapView functions are reached through
        // evaluateJavascript, which needs JavaScript on; DOM storage is there for the page's own
        // use.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl("file:///android_asset/map.html")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }
        setUpGeoLocateButton()
        // Fills the clock label for the current permission state and moves the seek bar to
        // currentHour.
        updateTimes()
        // Each layer button follows the same steps: store the type, restyle all eight buttons so
        // only the matching one is active, convert the selected local date and hour to UTC, and
        // ask the page to redraw. The two wind buttons call loadWindData at once, without the 300
        // ms delay used by the hour controls.
        btnCld.setOnClickListener {
            currentWeatherType = "cld"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnTmp2m.setOnClickListener {
            currentWeatherType = "tmp2m"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnTmp850mb.setOnClickListener {
            currentWeatherType = "tmp850mb"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnPcp.setOnClickListener {
            currentWeatherType = "pcp"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnRain.setOnClickListener {
            currentWeatherType = "rain"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnSnow.setOnClickListener {
            currentWeatherType = "snow"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
        btnWind.setOnClickListener {
            currentWeatherType = "wind10m"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            loadWindDataKotlin(serverDate, serverHour, currentWeatherType)
        }
        btnWind100.setOnClickListener {
            currentWeatherType = "wind100m"
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            loadWindDataKotlin(serverDate, serverHour, currentWeatherType)
        }
        // At hour 0 the hour stays at 0 and the date does not roll back, but the layer is still
        // reloaded for the same hour.
        btnLeft.setOnClickListener {
            // Each click creates its own Handler, so removeCallbacksAndMessages below clears
            // nothing from earlier clicks, and every click's wind load runs 300 ms later.
            val handler = Handler(Looper.getMainLooper())
            val currentHourInt = currentHour.toIntOrNull()
            if (currentHourInt != null && currentHourInt > 0) {
                currentHour = (currentHourInt - 1).toString()
                updateCurrentHourDisplay()
                hourSeekBar.progress = currentHour.toInt()
            }
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            if (currentWeatherType == "wind10m" || currentWeatherType == "wind100m") {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    loadWindDataKotlin(serverDate, serverHour, currentWeatherType)
                }, 300)  // Čekaj 300 ms nakon klika
            } else {
                callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
            }
        }
        // Mirror of btnLeft: stops at hour 23 without moving to the next day, and still reloads
        // the layer.
        btnRight.setOnClickListener {
            val handler = Handler(Looper.getMainLooper())
            val currentHourInt = currentHour.toIntOrNull()
            if (currentHourInt != null && currentHourInt < 23) {
                currentHour = (currentHourInt + 1).toString()
                updateCurrentHourDisplay()
                hourSeekBar.progress = currentHour.toInt()
            }
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            if (currentWeatherType == "wind10m" || currentWeatherType == "wind100m") {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    loadWindDataKotlin(serverDate, serverHour, currentWeatherType)
                }, 300)  // Čekaj 300 ms nakon klika
            } else {
                callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
            }
        }
        // The info button and the logo both open the same info dialog.
        val btnInfo = findViewById<ImageButton>(R.id.btnInfo)
        btnInfo.setOnClickListener {
            showDialogWithWebView()
        }
        val btnLogoWeatherUmbrella = findViewById<ImageButton>(R.id.logoImageView)
        btnLogoWeatherUmbrella.setOnClickListener {
            showDialogWithWebView()
        }
        val btnSettings = findViewById<ImageButton>(R.id.btnSettings)
        btnSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }
        val btnShare = findViewById<ImageButton>(R.id.btnShare)
        // Sends a plain-text message built from this app's package name through the system
        // chooser.
        btnShare.setOnClickListener {
            val message = "Check out our app: https://play.google.com/store/apps/details?id=$packageName"
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
            }
            startActivity(Intent.createChooser(shareIntent, "Share with"))
        }
    }
    /**
     * Redraws only when the precipitation layer is selected; after the map moves, any other
     * selected layer is left as it was.
     */
    private fun callPcp() {
        if (currentWeatherType == "pcp") {
            updateAllWeatherButtonsStyle()
            val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
            Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
            Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType)
        }
    }
    /**
     * Inflates a new view and Dialog on every call with a null parent, loads the bundled info
     * page, and wires the close button to dismiss. findViewById on a View is not covered by the
     * override at the end of the class, hence the !!.
     */
    private fun showDialogWithWebView() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_info, null)
        val dialogWebView = dialogView.findViewById<WebView>(R.id.dialogWebView)!!
        val closeButton = dialogView.findViewById<ImageButton>(R.id.closeDialogButton)!!
        dialogWebView.loadUrl("file:///android_asset/info_page.html")
        val dialog = Dialog(this)
        dialog.setContentView(dialogView)
        closeButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * The label follows the permission state alone; without permission the hour shown is the one
     * taken from London's clock.
     */
    private fun updateCurrentHourDisplay() {
        if (!hasLocationPermission()) {
            tvCurrentHour.text = " UTC hour: $currentHour" + "h "
        } else {
            tvCurrentHour.text = " Local hour: $currentHour" + "h "
        }
    }
    /**
     * Sets currentDate and currentHour from London's wall clock, and leaves the shared dateFormat
     * and hourFormat in London's zone.
     */
    private fun updateCurrentDateTime() {
        val timeZone = TimeZone.getTimeZone("Europe/London")
        val calendar = Calendar.getInstance(timeZone)
        dateFormat.timeZone = timeZone
        hourFormat.timeZone = timeZone
        currentDate = dateFormat.format(calendar.time) // Postavljanje trenutnog datuma
        currentHour = hourFormat.format(calendar.time) // Postavljanje trenutnog sata
    }
    /**
     * The Calendar uses the device zone, but every value is formatted in the given zone, so the
     * labels follow that zone. The offsets add up as -1, then +2 (tomorrow, net +1), then +1 (day
     * after, net +2).
     */
    private fun initializeDates(timeZone: TimeZone) {
        internalFormat.timeZone = timeZone
        buttonFormat.timeZone = timeZone
        val calendar = Calendar.getInstance()
        todayDate = internalFormat.format(calendar.time)
        todayDateButton = buttonFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        yesterdayDate = internalFormat.format(calendar.time)
        yesterdayDateButton = buttonFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, 2)
        tomorrowDate = internalFormat.format(calendar.time)
        tomorrowDateButton = buttonFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        dayAfterTomorrowDate = internalFormat.format(calendar.time)
        dayAfterTomorrowDateButton = buttonFormat.format(calendar.time)
    }
    /**
     * Called again after each permission result and zone lookup; setOnClickListener replaces the
     * earlier listener, so clicks do not stack. Each button runs the hour wrap first, while
     * currentDate still holds the old day, and then switches the date.
     */
    private fun setupButtonClickListeners() {
        val yesterdayButton = findViewById<Button>(R.id.buttonYesterday)
        yesterdayButton.text = yesterdayDateButton
        yesterdayButton.setOnClickListener {
            updateCurrentHourIfNeeded(yesterdayDate)
            updateDateTo(yesterdayDate)
        }
        val todayButton = findViewById<Button>(R.id.buttonToday)
        todayButton.text = todayDateButton
        // The today button's weekday label is overwritten with the fixed text "today".
        todayButton.text = "today"
        todayButton.setOnClickListener {
            updateCurrentHourIfNeeded(todayDate)
            updateDateTo(todayDate)
        }
        val tomorrowButton = findViewById<Button>(R.id.buttonTomorrow)
        tomorrowButton.text = tomorrowDateButton
        tomorrowButton.setOnClickListener {
            updateCurrentHourIfNeeded(tomorrowDate)
            updateDateTo(tomorrowDate)
        }
        val dayAfterTomorrowButton = findViewById<Button>(R.id.buttonDayAfterTomorrow)
        dayAfterTomorrowButton.text = dayAfterTomorrowDateButton
        dayAfterTomorrowButton.setOnClickListener {
            updateCurrentHourIfNeeded(dayAfterTomorrowDate)
            updateDateTo(dayAfterTomorrowDate)
        }
    }
    /**
     * Wraps the hour when jumping across a day edge: from hour 23 to any later day the hour
     * becomes 0, and from hour 0 to any earlier day it becomes 23. For example, 23 on today moving
     * to tomorrow gives 0; every other hour is kept as it is.
     */
    private fun updateCurrentHourIfNeeded(targetDate: String) {
        try {
            val targetDateParsed = internalFormat.parse(targetDate)
            val currentDateParsed = internalFormat.parse(currentDate)
            if (currentHour == "23" && currentDateParsed != null && targetDateParsed != null && currentDateParsed < targetDateParsed) {
                currentHour = "0"
            }
            else if (currentHour == "0" && currentDateParsed != null && targetDateParsed != null && currentDateParsed > targetDateParsed) {
                currentHour = "23"
            }
            updateCurrentHourDisplay()
            // Setting progress from code does not trigger the seek bar listener; the redraw comes
            // from updateDateTo right after.
            hourSeekBar.progress = currentHour.toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }
    /**
     * After any date change all four buttons are restyled, so exactly the button whose date equals
     * currentDate is active.
     */
    private fun updateButtonStyles() {
        updateButtonStyle(findViewById<Button>(R.id.buttonYesterday), yesterdayDate)
        updateButtonStyle(findViewById<Button>(R.id.buttonToday), todayDate)
        updateButtonStyle(findViewById<Button>(R.id.buttonTomorrow), tomorrowDate)
        updateButtonStyle(findViewById<Button>(R.id.buttonDayAfterTomorrow), dayAfterTomorrowDate)
    }
    private fun updateWeatherButtonStyle(button: ImageButton, weatherType: String) {
        if (currentWeatherType == weatherType) {
            button.setBackgroundResource(R.drawable.rounded_button_active) // Aktivno stanje
        } else {
            button.setBackgroundResource(R.drawable.rounded_button) // Neaktivno stanje
        }
    }
    private fun updateAllWeatherButtonsStyle() {
        updateWeatherButtonStyle(btnCld, "cld")
        updateWeatherButtonStyle(btnTmp2m, "tmp2m")
        updateWeatherButtonStyle(btnTmp850mb, "tmp850mb")
        updateWeatherButtonStyle(btnPcp, "pcp")
        updateWeatherButtonStyle(btnRain, "rain")
        updateWeatherButtonStyle(btnSnow, "snow")
        updateWeatherButtonStyle(btnWind, "wind10m")
        updateWeatherButtonStyle(btnWind100, "wind100m")
    }
    /**
     * If currentDate matches none of the four dates, for example after a zone change moves today,
     * no button appears active.
     */
    private fun updateButtonStyle(button: Button, date: String) {
        if (currentDate == date) {
            button.setBackgroundResource(R.drawable.rounded_button_active) // Aktivno stanje
            button.setTextColor(Color.WHITE)
        } else {
            button.setBackgroundResource(R.drawable.rounded_button) // Neaktivno stanje
            button.setTextColor(Color.rgb(220, 220, 220))
        }
    }
    /**
     * Unlike the hour controls, a date change loads wind data with no delay.
     */
    private fun updateDateTo(selectedDate: String) {
        currentDate = selectedDate
        updateButtonStyles()
        val (serverDate, serverHour) = convertLocalTimeToUtc(currentDate, currentHour, currentTimeZone)
        Log.d("TimeConversion", "currentDate: $currentDate, serverDate: $serverDate")
        Log.d("TimeConversion", "currentHour: $currentHour, serverHour: $serverHour")
        // Poziv odgovarajuće JavaScript funkcije zavisno od tipa vremenske prognoze
        if (currentWeatherType == "wind10m" || currentWeatherType == "wind100m") {
            loadWindDataKotlin(serverDate, serverHour, currentWeatherType) // Specijalizovano za vetrove
        } else {
            callChangeWeatherLayerFunction("png", serverDate, serverHour, currentWeatherType) // Za ostale vremenske prilike
        }
    }
    /**
     * The arguments are placed unescaped inside single quotes, so they must contain no quote
     * characters; the values here are digits and fixed layer keys. The null callback discards the
     * script's result.
     */
    private fun callChangeWeatherLayerFunction(datatype: String, serverDate: String, serverHour: String, currentWeatherType: String) {
        val javaScriptCode = "javascript:changeWeatherLayer('$datatype', '$serverDate', '$serverHour', '$currentWeatherType')"
        webView.evaluateJavascript(javaScriptCode, null)
    }
    private fun loadWindDataKotlin(serverDate: String, serverHour: String, currentWeatherType: String) {
        val javaScriptCode = "javascript:loadWindData('$serverDate', '$serverHour', '$currentWeatherType')"
        webView.evaluateJavascript(javaScriptCode, null)
    }
    /**
     * Without permission the label shows London time; with permission it shows the stored zone's
     * time and moves the seek bar to currentHour, which needs currentHour to be numeric.
     * tvLocalTime is cleared in both cases.
     */
    private fun updateTimes() {
        val hasLocation = hasLocationPermission()
        if (!hasLocation) {
            tvUtcTime.text = " UTC Time:  " + getLondonTime()
            updateCurrentHourDisplay()
            tvLocalTime.text = ""
        } else {
            tvLocalTime.text = ""
            tvUtcTime.text = " Local Time: " + getLocalDateTime(this)
            updateCurrentHourDisplay()
            hourSeekBar.progress = currentHour.toInt()
        }
    }
    /**
     * Recentres on the stored coordinates rather than taking a fresh fix, then refreshes the clock
     * label.
     */
    private fun setUpGeoLocateButton(){
        btnGeoLocate.setOnClickListener {
            moveMapToStoredPosition()
            updateTimes()
        }
    }
    private fun moveMapToStoredPosition(){
        val userLocationPreferences = getSharedPreferences("userLocation", Context.MODE_PRIVATE)
        val defaultLatitude = 51.5074f
        val userLocationLatitudeF = userLocationPreferences.getFloat("userLocationLat", defaultLatitude)
        val userLocationLatitude = String.format(Locale.US, "%.4f", userLocationLatitudeF).toDouble()
        val defaultLongitude = -0.1278f
        val userLocationLongitudeF = userLocationPreferences.getFloat("userLocationLon", defaultLongitude)
        val userLocationLongitude = String.format(Locale.US, "%.4f", userLocationLongitudeF).toDouble()
        Log.d("Get Map Location", "Get Map: Latitude: $userLocationLatitude, Longitude: $userLocationLongitude")
        setMapView(userLocationLatitude, userLocationLongitude, 6)
        callPcp()
    }
    /**
     * Runs from onResume whenever permission is missing, so any position saved earlier is replaced
     * by London's. The "Timezone" entry goes into the userLocation file, while
     * getTimezoneFromShared reads the "timeZone" key of the separate Timezone file, so it does not
     * see this value.
     */
    private fun setDefaultTimezoneAndLatLon() {
        val userLocationPreferences = getSharedPreferences("userLocation", Context.MODE_PRIVATE)
        val defaultLatitude = 51.5074f
        val defaultLongitude = -0.1278f
        val defaultTimeZone = "UTC"
        val editor = userLocationPreferences.edit()
        editor.putFloat("userLocationLat", defaultLatitude)
        editor.putFloat("userLocationLon", defaultLongitude)
        editor.putString("Timezone", defaultTimeZone)
        editor.apply()
        Log.d("Save Location", "Default location (London) and UTC timezone are saved.")
    }
    /**
     * Uses the cached last location from the fused provider, with no fresh fix; a found position
     * is stored and then triggers a zone lookup.
     */
    private fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Zahtev za dozvolu lokacije
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        } else {
            // Ako je dozvola dobijena, uzimamo poslednju poznatu lokaciju
            mFusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    location?.let {
                        val latitude = it.latitude
                        val longitude = it.longitude
                        saveLocationAndSetMap(latitude, longitude)  // Pozovi metodu za čuvanje lokacije i prikaz mape
                    } ?: run {
                        // A null last location, meaning none was cached, falls back to the stored
                        // or default coordinates.
                        moveMapToStoredPosition()
                    }
                }
                .addOnFailureListener {
                    // A failed Task falls back the same way as a null location.
                    moveMapToStoredPosition()
                }
        }
    }
    /**
     * Rounds to four decimals (about 11 m of latitude) before storing as Float, so 45.123456
     * becomes "45.1235" and then 45.1235f. The map moves only once the WebView has a URL, which
     * loadUrl in onCreate gives it. The zone lookup receives the unrounded coordinates.
     */
    private fun saveLocationAndSetMap(latitude: Double, longitude: Double) {
        val formattedLatitude = String.format(Locale.US, "%.4f", latitude) // Format lokacije
        val formattedLongitude = String.format(Locale.US, "%.4f", longitude)
        val sharedPreferences = getSharedPreferences("userLocation", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putFloat("userLocationLat", formattedLatitude.toFloat())
        editor.putFloat("userLocationLon", formattedLongitude.toFloat())
        editor.apply()
        if (webView.url != null) {
            Log.d("Save Map Location", "Save Map: Latitude: $latitude, Longitude: $longitude")
            moveMapToStoredPosition()
        }
        fetchTimeZone(this, latitude, longitude)
    }
    /**
     * Kotlin's Double.toString always uses "." as the decimal point, so the numbers form valid
     * JavaScript in any locale; a page error is caught and logged in the page console and never
     * reaches Kotlin.
     */
    private fun setMapView(latitude: Double, longitude: Double, zoomLevel: Int) {
        // Kreiranje JavaScript poziva
        val jsFunction = "javascript:(function() { try { setMapView($latitude, $longitude, $zoomLevel); } catch (e) { console.error(e); } })()"
        // Slanje poziva u WebView
        webView.evaluateJavascript(jsFunction, null)
    }
    /**
     * The answer comes back to onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }
    /**
     * Both permissions must be granted, so a user who grants only approximate location is handled
     * the same as one who grants none.
     */
    private fun hasLocationPermission(): Boolean {
        val fineLocationGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fineLocationGranted && coarseLocationGranted
    }
    /**
     * True when either the GPS or the network provider is on; getLocation gives up without a fix
     * when both are off.
     */
    private fun areLocationServicesEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    /**
     * Permission is checked inside through hasLocationPermission. This asks for a single fresh fix
     * (setMaxUpdates(1), 10000 ms interval) rather than a cached one. Results come on the calling
     * thread's looper, which is the main one when called from onRequestPermissionsResult. Every
     * path without a fix falls back to moveMapToStoredPosition.
     */
    @SuppressLint("MissingPermission")
    private fun getLocation() {
        if (hasLocationPermission()) {
            if (areLocationServicesEnabled()) {

                val locationRequest = LocationRequest.Builder(10000)
                    .setMaxUpdates(1)
                    .build()
                val locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        val location: Location? = locationResult.lastLocation
                        if (location != null) {
                            Log.d("Location", "Latitude: ${location.latitude}, Longitude: ${location.longitude}")
                            saveLocationAndSetMap(location.latitude, location.longitude)
                        } else {
                            Log.d("Location", "Location is null, using default values")
                            moveMapToStoredPosition()
                        }
                    }
                }
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())

            } else {
                Log.d("Location", "Location services are disabled")
                moveMapToStoredPosition()
            }
        } else {
            Log.d("Location", "Location permission not granted")
            moveMapToStoredPosition()
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the two known request codes are handled; any other code reaches super alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            Log.d("Location", "Permission onRequest")
            // An empty result (the request was interrupted) or any single denial is treated as a
            // denial. The denied branch sets up the day buttons from London's zone, as the London
            // date and hour it requests are in that zone, whatever zone is stored.
            if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                Log.d("Location", "Permission DENIDED")
                currentTimeZone = "Europe/London"
                val timeZone = TimeZone.getTimeZone(currentTimeZone)
                initializeDates(timeZone)
                // currentDate is not changed here, so it keeps the London date set in onCreate;
                // only the hour is refreshed.
                currentHour = getLondonHour()
                setupButtonClickListeners()
                updateButtonStyles()
                moveMapToStoredPosition()
            } else {
                Log.d("Location", "Permission GRANTED")
                // The day buttons come from the stored zone, as in onCreate; a found position's zone
                // lookup sets them up again, and without a fix or a lookup these stay.
                currentDate = getLocalDate(this)
                currentHour = getLocalHour(this)
                currentTimeZone = getTimezoneFromShared(this)
                initializeDates(TimeZone.getTimeZone(currentTimeZone))
                setupButtonClickListeners()
                updateButtonStyles()
                // With permission newly granted, a fresh single fix is requested instead of the
                // cached one used at startup.
                getLocation()
            }
        } else if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE) {
            // The notification answer is logged and changes nothing else.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("Notification", "Notification DENIDED")
            } else {
                Log.d("Notification", "Notification GRANTED")
            }
        }
    }
    /**
     * Reads the "timeZone" key from the Timezone file, which saveToSharedPreferences writes after
     * a lookup. Falls back to Europe/London when the key is absent, and the Elvis operator covers
     * a null return from getString.
     */
    fun getTimezoneFromShared(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("Timezone", Context.MODE_PRIVATE)
        return sharedPreferences.getString("timeZone", "Europe/London") ?: "Europe/London"
    }
    /**
     * Formats London's current time as weekday, day/month/year and 24-hour time with a trailing
     * space; the weekday name follows the device locale.
     */
    fun getLondonTime(): String {
        val londonTimeZone = TimeZone.getTimeZone("Europe/London")
        val londonCalendar = Calendar.getInstance(londonTimeZone)
        val dateFormat = SimpleDateFormat("EEE, dd/MM/yyyy HH:mm ", Locale.getDefault()).apply {
            timeZone = londonTimeZone
        }
        return dateFormat.format(londonCalendar.time)
    }
    /**
     * Hour of day 0 to 23 without padding, the same form currentHour uses.
     */
    fun getLondonHour(): String {
        val londonTimeZone = TimeZone.getTimeZone("Europe/London")
        val londonCalendar = Calendar.getInstance(londonTimeZone)
        return londonCalendar.get(Calendar.HOUR_OF_DAY).toString()
    }
    /**
     * Same format as getLondonTime, but in the zone stored in preferences.
     */
    fun getLocalDateTime(context: Context): String {
        val userTimeZone = getTimezoneFromShared(context)
        val localTimeZone = TimeZone.getTimeZone(userTimeZone)
        Log.d("getLocalDate", "Vremenska zona: $userTimeZone")
        val localCalendar = Calendar.getInstance(localTimeZone)
        val dateFormat = SimpleDateFormat("EEE, dd/MM/yyyy HH:mm ", Locale.getDefault()).apply {
            timeZone = localTimeZone
        }
        return dateFormat.format(localCalendar.time)
    }
    /**
     * Today's date as yyyyMMdd in the stored zone, matching the format of the day button dates.
     */
    fun getLocalDate(context: Context): String {
        val timeZone = TimeZone.getTimeZone(getTimezoneFromShared(context))
        val calendar = Calendar.getInstance(timeZone)
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).apply {
            this.timeZone = timeZone
        }
        return dateFormat.format(calendar.time)
    }
    /**
     * London's current date as yyyyMMdd.
     */
    fun getLondonDate(): String {
        val londonTimeZone = TimeZone.getTimeZone("Europe/London")
        val londonCalendar = Calendar.getInstance(londonTimeZone)
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).apply {
            timeZone = londonTimeZone
        }
        return dateFormat.format(londonCalendar.time)
    }
    /**
     * Besides returning the stored zone's current hour, this saves it to the UserHour file; apply
     * writes to disk in the background.
     */
    fun getLocalHour(context: Context): String {
        val timezone = getTimezoneFromShared(context)
        val localTimeZone = TimeZone.getTimeZone(timezone)
        val calendar = Calendar.getInstance(localTimeZone)
        val localHour = calendar.get(Calendar.HOUR_OF_DAY).toString()
        val sharedPreferences = context.getSharedPreferences("UserHour", Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {
            putString("localHour", localHour)
            apply()
        }
        return localHour
    }
    /**
     * Returns the hour last saved by getLocalHour, or "0" if none has been saved.
     */
    fun getLocalHourFromShared(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("UserHour", Context.MODE_PRIVATE)
        return sharedPreferences.getString("localHour", "0") ?: "0"
    }
    /**
     * The network calls run on a plain Thread because Android forbids network I/O on the main
     * thread. Any failure (network, HTTP error, bad or missing JSON) is printed and changes
     * nothing, so the day buttons keep their previous zone. The context must be an Activity for
     * runOnUiThread; the callers here pass this.
     */
    fun fetchTimeZone(context: Context,latitude: Double, longitude: Double) {
        Thread {
            try {
                val cityId = fetchCityId(latitude, longitude)
                val timeZoneId = fetchTimeZoneFromCityId(cityId)
                saveToSharedPreferences(context, "timeZone", timeZoneId)
                (context as Activity).runOnUiThread {
                    // apply has already put the new zone into the in-memory preferences, so
                    // getLocalDate and getLocalHour read it. updateTimes reads the zone from
                    // preferences too, so running it before currentTimeZone is set does not change
                    // what it shows.
                    currentDate = getLocalDate(context)
                    currentHour = getLocalHour(context)
                    updateTimes()
                    currentTimeZone = timeZoneId
                    val timeZone = TimeZone.getTimeZone(getTimezoneFromShared(this))
                    initializeDates(timeZone)
                    setupButtonClickListeners()
                    updateButtonStyles()
                    moveMapToStoredPosition()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
    /**
     * Sends a GET with the coordinates in the query and reads the whole body as UTF-8. It returns
     * the "id" string of the JSON object, and getString throws if that key is missing. A non-2xx
     * reply makes inputStream throw, and disconnect runs in every case.
     */
    private fun fetchCityId(latitude: Double, longitude: Double): String {
        val closestUrl = URL("https://services.forecast-provider.example/android/closest.php?lat=$latitude&lon=$longitude")
        val connection = closestUrl.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        val response = try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            reader.use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(response)
        return json.getString("id")
    }
    /**
     * The reply must be a JSON array whose first object has a "timeZone" string; an empty array or
     * a missing key throws, and fetchTimeZone catches it.
     */
    private fun fetchTimeZoneFromCityId(cityId: String): String {
        val timeZoneUrl = URL("https://services.forecast-provider.example/android/timezone.php?cityId=$cityId")
        val connection = timeZoneUrl.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        val response = try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            reader.use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val jsonArray = JSONArray(response)
        val json = jsonArray.getJSONObject(0)  // Dohvati prvi objekat iz JSON niza
        return json.getString("timeZone")
    }
    /**
     * Writes into the Timezone file, the same file getTimezoneFromShared reads.
     */
    private fun saveToSharedPreferences(context: Context, key: String, value: String) {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("Timezone", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }
    /**
     * The parameters shadow the fields of the same names. The text must parse as "yyyyMMdd H",
     * because SimpleDateFormat.parse throws ParseException on bad input and nothing here catches
     * it. The local wall time is parsed in the given zone, then the same instant is formatted in
     * UTC; local hour 0 in a zone at UTC+1 becomes hour 23 of the previous UTC day.
     */
    fun convertLocalTimeToUtc(currentDate: String, currentHour: String, currentTimeZone: String): Pair<String, String> {
        val localTimeZone = TimeZone.getTimeZone(currentTimeZone)
        val dateTimeString = "$currentDate $currentHour"
        val dateFormat = SimpleDateFormat("yyyyMMdd H", Locale.getDefault())
        dateFormat.timeZone = localTimeZone
        val date = dateFormat.parse(dateTimeString)
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        if (date != null) {
            utcCalendar.time = date
        }
        val utcDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        utcDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val utcHourFormat = SimpleDateFormat("H", Locale.getDefault())
        utcHourFormat.timeZone = TimeZone.getTimeZone("UTC")
        val serverDate = utcDateFormat.format(utcCalendar.time)
        val serverHour = utcHourFormat.format(utcCalendar.time)
        return Pair(serverDate, serverHour)
    }
    /**
     * On success the ad is stored together with a callback that clears isAdShowing on dismissal
     * and starts the next load, so a new interstitial is prepared after each one is closed.
     * adRefreshRunnable is what shows it.
     */
    fun loadInterstitialAd() {
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad  // U훾itavanje je uspe코no, postavite objekat reklame
                interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        isAdShowing = false
                        loadInterstitialAd() // U훾itaj novi interstitial nakon zatvaranja trenutnog
                    }
                    override fun onAdShowedFullScreenContent() {
                        isAdShowing = true
                    }
                }
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd = null  // Ako u훾itavanje nije uspelo, resetuj promenljivu
            }
        })
    }
    /**
     * Returns early while a loaded ad is younger than four hours; a failed load is only logged and
     * leaves the previous state as it was.
     */
    private fun loadAppOpenAd() {
        if (isAppOpenAdAvailable()) {
            return
        }
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            this, appOpenAdUnitId, request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    appOpenAdLoadTime = System.currentTimeMillis()
                    Log.d("AppOpenAd", "App Open Ad uspešno učitan.")
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("AppOpenAd", "Nije uspelo učitavanje: ${loadAdError.message}")
                }
            }
        )
    }
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which fits in an Int before it is compared with the Long
     * difference.
     */
    private fun isAppOpenAdAvailable(): Boolean {
        val timeSinceLastAdLoad = System.currentTimeMillis() - appOpenAdLoadTime
        return appOpenAd != null && timeSinceLastAdLoad < 4 * 60 * 60 * 1000  // Oglas je validan 4 sata
    }
    /**
     * The held ad is shown whatever its age, and only the load path checks freshness. After a
     * failed show, appOpenAd stays set, so the next onResume tries to show it again. After a
     * dismissal it is cleared and reloaded.
     */
    private fun showAppOpenAdIfAvailable() {
        if (appOpenAd != null && !isAdShowing) {
            appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Nakon zatvaranja ad-a, pripremite novi App Open Ad
                    appOpenAd = null
                    isAdShowing = false
                    loadAppOpenAd()
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    isAdShowing = false
                }
                override fun onAdShowedFullScreenContent() {
                    isAdShowing = true
                }
            }
            appOpenAd?.show(this)  // Prikaz app open reklame
        } else {
            loadAppOpenAd()  // Učitaj novi App Open Ad ako trenutno nije dostupan
        }
    }
    /**
     * Each tick reloads the banner and shows the interstitial if one is loaded and no ad is on
     * screen. The counter resets only when an interstitial is shown. The tick then reposts itself
     * 90,000 ms later, so the chain runs until removeCallbacks stops it.
     */
    private val adRefreshRunnable = object : Runnable {
        override fun run() {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            interstitialAdCounter++
            if (interstitialAdCounter >= 1 && !isAdShowing && interstitialAd != null) {
                interstitialAd?.show(this@MainActivity)
                interstitialAdCounter = 0
            }
            handler.postDelayed(this, 90000)
        }
    }
    /**
     * Removing the callback before posting keeps a single refresh chain alive across repeated
     * resumes. Without permission, the defaults are written again before the clock label is
     * refreshed, and then an app-open ad is shown or loaded.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()
        handler.removeCallbacks(adRefreshRunnable)
        handler.postDelayed(adRefreshRunnable, 90000)
        if (!hasLocationPermission()) {
            setDefaultTimezoneAndLatLon()
        }
        updateTimes()
        showAppOpenAdIfAvailable()
    }
    /**
     * Stops the refresh chain so no banner loads or interstitials fire while paused; super.onPause
     * runs last.
     */
    override fun onPause() {
        handler.removeCallbacks(adRefreshRunnable)
        adView.pause()
        updateTimes()
        super.onPause()
    }
    /**
     * Stops the refresh chain before the banner is destroyed, so a pending tick cannot call loadAd
     * on a destroyed AdView.
     */
    override fun onDestroy() {
        handler.removeCallbacks(adRefreshRunnable)
        adView.destroy()
        super.onDestroy()
    }
    // The support library marks findViewById @Nullable; the views looked up here are all in the layout.
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!
}
