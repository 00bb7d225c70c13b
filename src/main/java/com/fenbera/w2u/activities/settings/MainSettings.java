/*
 * Settings screen that loads its preference tree from XML, fills the notification location list
 * from the forecast database, and wires click handlers for the update link, the licence dialog,
 * the bug report screen and the ad consent choice. The theme is applied before the screen is
 * built, and the consent entry is removed unless the consent library places the user in the EEA or
 * an unknown region. While the screen is resumed it listens for preference changes. For each
 * changed key it runs side effects (locale, widgets, alarms, consent) on a background thread and
 * refreshes the list summaries on the UI thread. Registering in onResume and unregistering in
 * onPause means changes are only handled while the screen is in the foreground.
 */
package com.fenbera.w2u.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.report.BugReport;
import com.fenbera.w2u.alarms.AlarmNotify;
import com.fenbera.w2u.alarms.AlarmTracking;
import com.fenbera.w2u.alarms.AlarmUpdate;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ForecastHelper;
import com.fenbera.w2u.utils.LocaleManager;
import com.fenbera.w2u.utils.ResHelper;
import com.fenbera.w2u.utils.ServiceSettings;
import com.fenbera.w2u.widgets.AbstractAppWidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * App settings store; assigned first in onCreate because the theme, the click handlers and
     * updateLocationEntries all read from it.
     */
    private SharedPreferences prefs;

    /**
     * The "notifyLocation" list. It is filled from the database in onCreate and refilled after a
     * "trackLocation" change; the null check in updateLocationEntries guards calls made before it
     * is found.
     */
    private ListPreference locationPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = AppSettings.getAppSettings(getApplicationContext());
        // set theme before using
        this.setTheme(ResHelper.mapTheme(prefs.getString("theme", "1")));

        super.onCreate(savedInstanceState);
        // The findPreference results below are dereferenced without null checks, so every key they
        // name must exist in this resource.
        addPreferencesFromResource(R.xml.main_settings);

        locationPreference = (ListPreference) findPreference("notifyLocation");
        updateLocationEntries();

        Preference notifyPreference = findPreference("notify");
        notifyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the stored "notify" value (default true) and enables or disables the three
                // notification entries that depend on it; returning true marks the click as
                // handled.
                boolean enable = prefs.getBoolean("notify", true);
                locationPreference.setEnabled(enable);
                findPreference("notifyAlerts").setEnabled(enable);
                findPreference("notifyAlertsSound").setEnabled(enable);
                return true;
            }

        });

        findPreference("appCheckUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the address stored in the app_googleplay string in whatever app handles
                // ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.app_googleplay)));
                startActivity(browserIntent);
                return true;
            }
        });

        findPreference("appLicence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Show EULA screen
                AlertDialog.Builder builder = new AlertDialog.Builder(MainSettings.this);
                builder.setTitle(R.string.eula_title);
                builder.setCancelable(true);
                // Shows the text in a custom scrolling layout. If inflating or looking up the view
                // throws, the dialog falls back to a plain message with the same text, which means
                // the asset is read a second time.
                try {
                    View dlgView = LayoutInflater.from(MainSettings.this).inflate(R.layout.eula_dialog, null);
                    ((TextView) dlgView.findViewById(R.id.eulaTxt)).setText(readEulaText(MainSettings.this));
                    builder.setView(dlgView);
                } catch (Exception ex) {
                    builder.setMessage(readEulaText(MainSettings.this));
                }
                builder.create().show();
                return true;
            }
        });

        findPreference("reportBug").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(MainSettings.this, BugReport.class);
                // Opens the report screen without a transition animation, in keeping with the
                // animation-free exit in onBackPressed.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;
            }
        });

        // consent choice
        final ListPreference consentPref = (ListPreference) findPreference("appConsent");
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        // The list value is set to the enum constant's name, so the entry values in the XML must
        // be ConsentStatus names; onSharedPreferenceChanged turns them back into constants with
        // valueOf.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            consentPref.setValue(consentInformation.getConsentStatus().name());
        } else {
            // remove consent menu item
            PreferenceCategory category = (PreferenceCategory)findPreference("appInfoCategory");
            category.removePreference(consentPref);
        }
    }

    /**
     * Builds parallel label and value arrays from the locations in the helper's order, using each
     * id as a string value, then selects the stored location. With no locations, the arrays are
     * set empty and nothing is selected.
     */
    private void updateLocationEntries() {
        if (locationPreference == null) return;

        // update locations list for notifyLocation listPreference
        List<Location> cities = ForecastDBHelper.getLocationsByOrderOfValidForecasts(
                ((W2UApplication) getApplication()).getDaoSession());
        List<String> locationsNames = new ArrayList<>();
        List<String> locationsValues = new ArrayList<>();
        for (Location city : cities) {
            locationsNames.add(ForecastHelper.getForecastLocationName(getApplicationContext(),
                    city.getName(), city.getId()));
            locationsValues.add(String.valueOf(city.getId()));
        }
        locationPreference.setEntries(locationsNames.toArray(new String[0]));
        locationPreference.setEntryValues(locationsValues.toArray(new String[0]));

        if (locationPreference.getEntries().length == 0)
            return;

        // Finds the stored id among the values. For example, a stored "7" at position 2 selects
        // index 2; an id that is not in the list gives -1, which is clamped to 0 and selects the
        // first location.
        int index = locationsValues.indexOf(prefs.getString("notifyLocation", "0"));
        if(index <= 0) {
            index = 0;
        }
        // setValueIndex can still throw if the index falls outside the entries, so that case is
        // only logged.
        try {
            locationPreference.setValueIndex(index);
            locationPreference.setEnabled(prefs.getBoolean("notify", true));
        } catch (ArrayIndexOutOfBoundsException ex) {
            AppLog.w(MainSettings.class.getSimpleName(), ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
        // Sets each stored key's summary to the label of its selected entry. Keys that have no
        // ListPreference on this screen are skipped by the instanceof test.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            Preference pref = findPreference(entry.getKey());
            if (pref instanceof ListPreference) {
                ListPreference lp = (ListPreference)pref;
                pref.setSummary(lp.getEntry());
            }
        }

        // set server last update data
        settings = ServiceSettings.getServiceSettings(getApplicationContext());
        // The last update time comes from the separate service settings store, and "unknown" is
        // shown until one has been saved.
        findPreference("lastDataUpdate").setSummary(settings.getString("lastDataUpdateTime", "unknown"));

        // register listener
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Only one branch runs per key, and keys are compared ignoring case. The summary update posted
     * at the end runs independently of the background work, so it may finish first.
     */
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("language".equalsIgnoreCase(key)) {
                    // sync application locale
                    LocaleManager.setLocale(getApplicationContext());
                    // reload widget data
                    AbstractAppWidget.updateWidgets(getApplicationContext());
                    // update notification only if it's enabled
                    if (sharedPreferences.getBoolean("notify", true)) {
                        // restart notification.
                        new AlarmNotify().restart(getApplicationContext());
                    }
                } else if ("temperature".equalsIgnoreCase(key) || "theme".equalsIgnoreCase(key)) {
                    // and sync theme
                    runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                            int theme = ResHelper.mapTheme(prefs.getString("theme", "1"));
                            getApplication().setTheme(theme);
                            setTheme(theme);

                            recreate();
                         }
                    });
                    // reload widget data
                    AbstractAppWidget.updateWidgets(getApplicationContext());
                    // update notification only if it's enabled
                    if (sharedPreferences.getBoolean("notify", true)) {
                        // restart notification.
                        new AlarmNotify().restart(getApplicationContext());
                    }
                } else if ("windSpeedUnits".equalsIgnoreCase(key)) {
                    // reload widget data
                    AbstractAppWidget.updateWidgets(getApplicationContext());
                } else if ("autoUpdate".equalsIgnoreCase(key)) {
                    // Turns periodic updates on or off to match the new value, with the same
                    // default of true used elsewhere.
                    new AlarmUpdate().startScheduling(getApplicationContext(),
                            sharedPreferences.getBoolean("autoUpdate", true));
                } else if ("notify".equalsIgnoreCase(key)) {
                    new AlarmNotify().startScheduling(getApplicationContext(),
                            sharedPreferences.getBoolean("notify", true));
                } else if ("notifyLocation".equalsIgnoreCase(key)) {
                    // restart notification with new location.
                    new AlarmNotify().restart(getApplicationContext());
                } else if ("trackLocation".equalsIgnoreCase(key)) {
                    new AlarmTracking().startScheduling(getApplicationContext(),
                            sharedPreferences.getBoolean("trackLocation", true));
                    // if notify is enabled & notifyLocation is current - update notifyLocation list
                    if(sharedPreferences.getBoolean("notify", true) &&
                            sharedPreferences.getString("notifyLocation", "0").equals("0")) {
                        // track location changed, restart notification
                        new AlarmNotify().restart(getApplicationContext());
                    }
                    // update the displayed list on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLocationEntries();
                        }
                    });
                } else if("appConsent".equalsIgnoreCase(key)) {
                    // The stored string must be a ConsentStatus constant name. UNKNOWN resets the
                    // consent information instead of being stored as a status.
                    ConsentStatus status = ConsentStatus.valueOf(sharedPreferences.getString("appConsent",
                            getString(R.string.default_value_consent)));
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    if (status == ConsentStatus.UNKNOWN) {
                        consentInformation.reset();
                    } else {
                        consentInformation.setConsentStatus(status);
                    }
                }
            }
        }).start();

        // Runs on the UI thread because preference views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Preference pref = findPreference(key);
                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    pref.setSummary(listPref.getEntry());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishing and then passing 0, 0 to overridePendingTransition closes the screen with no
        // exit animation.
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Reads the LICENCE_EULA asset line by line in the default charset through an 8192-character
     * buffer, ending every line with "\n". If reading fails, it returns an empty string. The
     * reader is closed in finally, and a failure to close is only logged.
     */
    private static CharSequence readEulaText(Context ctx) {
        BufferedReader reader = null;
        StringBuilder eulaText = new StringBuilder();
        try {
            reader = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open("LICENCE_EULA"),
                            Charset.defaultCharset()), 8192);
            String str;

            while ((str = reader.readLine()) != null) {
                eulaText.append(str).append("\n");
            }
            return eulaText;
        } catch (IOException e) {
            // fall through and return an empty text
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
                AppLog.w("MainSettings", e.getMessage());
            }
        }
        return "";
    }
}
