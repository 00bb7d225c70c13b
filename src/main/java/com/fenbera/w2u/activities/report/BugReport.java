/*
 * Lets the user write a bug description and optional contact details, then sends them with device,
 * time and settings data to a web service. Drafts live in the service SharedPreferences under
 * bugReport and bugUserInfo. onCreate restores them, SendReportTask saves both when the text is
 * empty or sending fails, and a successful send clears only the description. The send button
 * starts the task, which reads the fields on the main thread and posts the report through
 * sendReport in the background. It then either closes the screen or shows a Snackbar.
 * Long-pressing either field selects all of its text.
 */
package com.fenbera.w2u.activities.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenbera.w2u.R;
import com.fenbera.w2u.activities.AppCompatThemedActivity;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.DateTimeUtils;
import com.fenbera.w2u.utils.ServiceSettings;
import com.fenbera.w2u.utils.WebServiceHelper;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class BugReport extends AppCompatThemedActivity implements View.OnClickListener,
        View.OnLongClickListener {

    private EditText bugTextEdit;
    private EditText userInfoEdit;
    private Button sendButton;
    private ProgressDialog progressDialog;
    /**
     * Service settings hold the draft, and their full map is also attached to every report.
     */
    private SharedPreferences prefs;
    private final static String logTag = "BugReport";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bugs_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.aBRToolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Context context = this.getApplicationContext();
        prefs = ServiceSettings.getServiceSettings(context);

        // Empty defaults mean a first visit starts with blank fields.
        String savedUserInfo = prefs.getString("bugUserInfo", "");
        String savedBugText = prefs.getString("bugReport", "");

        userInfoEdit = findViewById(R.id.bugsUserInfo);
        userInfoEdit.setText(savedUserInfo);
        userInfoEdit.setOnLongClickListener(this);

        bugTextEdit = findViewById(R.id.bugsTxt);
        bugTextEdit.setText(savedBugText);
        bugTextEdit.setOnLongClickListener(this);

        sendButton = findViewById(R.id.bugsSend);
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A dialog still referenced from before a pause is dismissed on return; dismissing an
        // already dismissed dialog has no effect.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        // The dialog is closed before pausing while the task keeps running; onPostExecute later
        // dismisses whatever dialog is referenced then.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // A new task is created per click because an AsyncTask instance can be executed only
            // once.
            new SendReportTask().execute();
        }
    }

    private final class SendReportTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Copies of the field texts, taken on the main thread in onPreExecute so doInBackground
         * never touches views.
         */
        String bugText;
        String userInfo;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // If the view is null the copy stays null, which TextUtils.isEmpty treats as empty.
            if (bugTextEdit != null)
                bugText = bugTextEdit.getText().toString().trim();

            if (userInfoEdit != null)
                userInfo = userInfoEdit.getText().toString().trim();

            progressDialog = new ProgressDialog(BugReport.this);
            progressDialog.setMessage("Sending...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // An empty description is never sent. It takes the same path as a failed send, saving
            // the draft and returning false so the Snackbar appears. Because of the short-circuit,
            // sendReport runs only when bugText has content.
            if (TextUtils.isEmpty(bugText) || !sendReport(BugReport.this, bugText, userInfo)) {
                prefs.edit()
                    .putString("bugReport", bugText)
                    .putString("bugUserInfo", userInfo)
                    .apply();
                
                return false;
            }

            // Only the description is cleared; the contact info keeps its last saved value for the
            // next report.
            prefs.edit().putString("bugReport", "").apply();
            return true;
        }

        @Override
        protected final void onPostExecute(Boolean success) {

            super.onPostExecute(success);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A successful send closes the screen the same way a back press does; a failure shows
            // a Snackbar anchored to userInfoEdit.
            if (success) {
                onBackPressed();
            } else {
                Snackbar.make(userInfoEdit, getString(R.string.messageNotSent),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the JSON body, posts it and counts the send as successful only if the response body
     * is exactly OK. An exception while filling the body is logged, and the request is still sent
     * with whatever fields were added so far.
     */
    private static boolean sendReport(Context context, String bugText, String userInfo) {
        JSONObject postDataParams = new JSONObject();
        try {
            String deviceModel = Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;
            String deviceId = "unknown_device_id";
            int sdk = 0;

            try {
                // NoSuchFieldError is the error raised when a runtime lacks the SDK_INT field; in
                // that case sdk stays 0.
                sdk = Build.VERSION.SDK_INT;
            } catch (NoSuchFieldError e) {
                AppLog.e(logTag, e.getMessage());
            }

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int realDpi = dm.densityDpi;

            // The current time is printed twice with the shared DATE_TIME_FORMATTER, once in the
            // device's default zone and once in UTC.
            String phoneDateTime = DateTimeUtils.DATE_TIME_FORMATTER.print(new DateTime());
            String phoneDateTimeUTC = DateTimeUtils.DATE_TIME_FORMATTER.print(new DateTime(DateTimeZone.UTC));

            DateTimeZone tz = DateTimeZone.getDefault();
            // A semicolon-separated summary in this order: device id, app version, screen as width
            // x height x dpi (for example 1080x1920x480), zone id, model, release, SDK level,
            // product, fingerprint and layout name.
            String phoneInfo = deviceId
                            + ";" + context.getString(R.string.app_version)
                            + ";" + width + "x" + height + "x" + realDpi
                            + ";" + tz
                            + ";" + deviceModel
                            + ";" + androidVersion
                            + ";" + sdk
                            + ";" + Build.PRODUCT
                            + ";" + Build.FINGERPRINT
                            + ";" + context.getString(R.string.layoutName);

            postDataParams.put("pinfo", phoneInfo);
            postDataParams.put("phoneTimeInDefaultTimeZone", phoneDateTime);
            postDataParams.put("phoneTimeInUTCTimeZone", phoneDateTimeUTC);
            postDataParams.put("bugdesc", bugText);
            postDataParams.put("contact", userInfo);

            // Each settings map has its own try, so a NullPointerException while reading one still
            // lets the other be attached.
            try {
                SharedPreferences appPreferences = AppSettings.getAppSettings(context);
                String appSettings = formatPreferences(appPreferences.getAll());
                postDataParams.put("appPreferences", appSettings);
            } catch (NullPointerException e) {
                AppLog.e(logTag, e.getMessage());
            }

            try {
                SharedPreferences appServicePreferences = ServiceSettings.getServiceSettings(context);
                String appServiceSettings = formatPreferences(appServicePreferences.getAll());
                postDataParams.put("appServicePreferences", appServiceSettings);
            } catch (NullPointerException e) {
                AppLog.e(logTag, e.getMessage());
            }
        } catch (Exception e) {
            AppLog.e(logTag, e.getMessage());
        }

        String response = WebServiceHelper.getData("https://services.forecast-service.example/android/bugReport.php", postDataParams);
        // The comparison is exact and case-sensitive; any other body, or no response at all,
        // counts as failure.
        if (response != null && response.equals("OK")) {
            return true;
        }

        return false;
    }

    /**
     * Writes a leading newline, then one <key:value> line per entry in the map's iteration order;
     * for example, an entry units=metric becomes <units:metric> followed by a newline. Values pass
     * through String.valueOf, so a null value prints as null, and an empty map gives just the
     * newline.
     */
    private static String formatPreferences(Map<String, ?> preferences) {
        StringBuilder preferencesStrBuilder = new StringBuilder();
        preferencesStrBuilder.append("\n");

        for (Map.Entry<String, ?> pref : preferences.entrySet()) {
            preferencesStrBuilder.append("<");
            preferencesStrBuilder.append(pref.getKey());
            preferencesStrBuilder.append(":");
            preferencesStrBuilder.append(pref.getValue());
            preferencesStrBuilder.append(">\n");
        }

        return preferencesStrBuilder.toString();
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning true consumes the long press on either field; any other view returns false and
        // keeps default handling.
        if (v == userInfoEdit) {
            userInfoEdit.selectAll();
            return true;
        } else if (v == bugTextEdit) {
            bugTextEdit.selectAll();
            return true;
        }

        return false;
    }
}
