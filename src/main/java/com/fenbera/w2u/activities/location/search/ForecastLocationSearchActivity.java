/*
 * Lets the user search for a city by typing, shows matching cities in a dropdown, and stores the
 * chosen one as a new saved location. An input filter restricts what can be typed, and a text
 * watcher starts a SearchCityTask after each edit. Each search result is sent to ProcessResponse,
 * which fills a SearchResultAdapter and opens the dropdown. Picking an entry starts a
 * SaveLocationTask, which fetches the location details, gives the location a free id in the range
 * 1 to 10 and the next order value, inserts it through LocationDao, returns RESULT_OK and closes
 * the screen.
 */
package com.fenbera.w2u.activities.location.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.AppCompatThemedActivity;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.db.LocationDao;
import com.fenbera.w2u.forecast.ForecastDataParser;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.WebServiceHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastLocationSearchActivity extends AppCompatThemedActivity {
    private static final String logTag = ForecastLocationSearchActivity.class.getSimpleName();
    public static final int REQUEST_CODE = 10201;

    private AutoCompleteTextView locationInput;

    /**
     * Holds only the most recently started search, so onDestroy can cancel that one.
     */
    private SearchCityTask searchTask;

    /**
     * Replaced with a new adapter for each non-empty search response.
     */
    private ArrayAdapter<LocationItem> resultAdapter;

    /**
     * Kept in a field so resetSearch can remove this exact listener instance.
     */
    private TextWatcher textWatcher;

    public ForecastLocationSearchActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.aSLToolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        locationInput = findViewById(R.id.autocomplete_location);

        InputFilter filter = new InputFilter() {
            // Lower-cases the typed chunk, then strips every allowed character (letters, space,
            // hyphen, brackets, dot, underscore, backtick, apostrophe). Anything left is a
            // forbidden character, so the whole chunk is rejected by returning an empty string.
            // Returning null accepts the input unchanged.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String temp = source.toString().toLowerCase(Locale.US);
                String withoutSpaces = temp.replaceAll("[ ]", "");

                // Rejects input made only of spaces when the current text already ends in a space.
                // For example, typing a space after "new " is dropped, but typing "y" is kept.
                if(locationInput.getText().toString().endsWith(" ")){
                    if(withoutSpaces.equals("")){
                        return "";
                    }
                }

                temp = temp.replaceAll("[-)(. _`'\\]\\[a-z]", "");
                if (!temp.equals("")) {
                    Snackbar.make(locationInput, getString(R.string.allowedKeys), Snackbar.LENGTH_LONG).show();
                    return "";
                }

                return null;
            }
        };

        // The custom filter runs before the 100-character length cap.
        locationInput.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(100)});

        textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String utf8String = null;

                try {
                    // The text is lower-cased in the US locale and trimmed, so "  Paris " is
                    // searched as "paris". An empty result after trimming starts no search.
                    byte[] utf8Bytes = locationInput.getText().toString().toLowerCase(Locale.US).trim().getBytes("UTF-8");
                    utf8String = new String(utf8Bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    AppLog.e(logTag, e.getMessage());
                }

                if((utf8String != null) && (utf8String.length() > 0)) {
                    // Each qualifying edit starts a new task, and the field then points to the
                    // newest one.
                    searchTask = new SearchCityTask();
                    searchTask.execute(utf8String);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        locationInput.addTextChangedListener(textWatcher);

        locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                JSONObject postparams = new JSONObject();
                try {
                    LocationItem item = (LocationItem) parent.getItemAtPosition(position);
                    // The item id is sent as an integer. A parse failure is only logged, and the
                    // save request is still sent with whatever parameters were already put.
                    postparams.put("cid", Integer.parseInt(item.getId()));
                    postparams.put("v", getString(R.string.app_version));
                } catch (Exception e) {
                    AppLog.e(logTag, e.getMessage());
                }

                SaveLocationTask task = new SaveLocationTask();
                task.execute(postparams);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stop search stuff
        resetSearch();

        // Cancel any running search task
        if ((searchTask !=null) && (searchTask.getStatus() != AsyncTask.Status.FINISHED)) {
            searchTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Detaches the watcher and clears all input filters, so later text changes start no more
     * searches. Also closes any open dropdown. The null check covers the case where the view was
     * never bound.
     */
    private void resetSearch() {
        if (locationInput == null) {
            return;
        }

        locationInput.removeTextChangedListener(textWatcher);
        locationInput.setFilters(new InputFilter[0]);
        locationInput.dismissDropDown();
    }

    /**
     * Expects a JSON array of objects with "cn", "cc" and "id". For
     * [{"cn":"Paris","cc":"FR","id":42}] it builds an item with title "Paris", description "FR
     * (FR)" and id "42". Any parse error is caught and logged, so the declared exceptions are not
     * thrown from this body.
     */
    public void ProcessResponse(String data) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
        if (data == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(data);
            ArrayList<LocationItem> locationItemsList = new ArrayList<>();

            for (int i = 0, imax = jsonArray.length(); i < imax; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String cname = jsonObject.getString("cn");
                String ccode = jsonObject.getString("cc");
                String title = cname;
                String description = ccode + " (" + ccode + ")";
                String id = String.valueOf(jsonObject.getInt("id"));
                locationItemsList.add(new LocationItem(title, description, id));
            }

            // An empty result array leaves the previous adapter and dropdown in place.
            if (locationItemsList.isEmpty()) {
                return;
            }

            resultAdapter = new SearchResultAdapter(ForecastLocationSearchActivity.this, locationItemsList);
            locationInput.setAdapter(resultAdapter);
            locationInput.setLongClickable(false);
            resultAdapter.notifyDataSetChanged();
            locationInput.showDropDown();
        } catch (Exception e) {
            AppLog.e(logTag, e.getMessage());
            return;
        }
    }

    /**
     * Raw AsyncTask: the query string is passed as the first execute argument. The HTTP call runs
     * in doInBackground, and the result is handled on the UI thread.
     */
    private final class SearchCityTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] location) {
            return searchCity((String) location[0]);
        }

        @Override
        protected void onPostExecute(Object data) {
            String strData = (String) data;

            // A null response shows the checkNetwork message instead of a dropdown.
            if (strData == null) {
                Snackbar.make(locationInput, getString(R.string.checkNetwork), Snackbar.LENGTH_LONG).show();
                return;
            }

            try {
                ProcessResponse(strData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String searchCity(String... cityname) {
            JSONObject postparams = new JSONObject();

            try {
                postparams.put("cname", cityname[0]);
                postparams.put("v", getString(R.string.app_version));
            } catch (Exception e) {
                AppLog.e(logTag, e.getMessage());
            }

            // Skips the request if the task was cancelled before this point, for example by
            // onDestroy.
            if (this.isCancelled()) {
                return null;
            }

            return WebServiceHelper.getData("https://services.forecast-app.example/android/getCity.php", postparams);
        }
    }

    private final class SaveLocationTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] postparams) {
            // Posts the chosen city id and app version prepared in onItemClick to the same
            // endpoint used for searching.
            return WebServiceHelper.getData("https://services.forecast-app.example/android/getCity.php", (JSONObject) postparams[0]);
        }

        @Override
        protected void onPostExecute(Object data) {
            String strData = (String) data;

            if (strData == null) {
                Snackbar.make(locationInput, getString(R.string.checkNetwork), Snackbar.LENGTH_LONG).show();
                return;
            }

            Location location;

            try {
                JSONObject jsonData = new JSONObject(strData);
                // A malformed response is logged as a warning and nothing is saved.
                location = new ForecastDataParser(-1L).parseLocation(jsonData);
            } catch (JSONException e) {
                AppLog.w(logTag, "Processing Search Result failed: " + e.getMessage());
                return;
            }

            W2UApplication app = ((W2UApplication)getApplication());
            LocationDao locationDao = app.getDaoSession().getLocationDao();

            // Lookup an available id
            List<Location> locations = locationDao.loadAll();
            // Only ids 1 to 10 can be used. Each id already stored is removed from this list, and
            // the lowest id left is taken.
            List<Long> availableIds = new ArrayList<Long>(Arrays.asList(
                1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L));
            short highestOrder = 0;

            for (Location tempLocation : locations) {
                // The id is boxed so that List.remove(Object) removes the matching value, not the
                // element at that index.
                availableIds.remove(Long.valueOf(tempLocation.getId()));

                if (highestOrder < tempLocation.getOrder()) {
                    highestOrder = tempLocation.getOrder();
                }
            }

            // All ten ids are taken, so the save is refused.
            if (availableIds.isEmpty()) {
                Snackbar.make(locationInput, "Maximum of Location items in db is reached", Snackbar.LENGTH_LONG).show();
                return;
            }

            location.setId(availableIds.get(0));
            // The new location goes after all the others. For example, with stored ids 1, 2 and 4
            // and orders 1 to 3, the new location gets id 3 and order 4.
            location.setOrder((short)(highestOrder + 1));

            // Save new Location to db
            locationDao.insert(location);

            Intent mainIntent = getIntent();
            // Returns the intent this activity was started with, flagged RESULT_OK.
            setResult(RESULT_OK, mainIntent);

            // Search is stopped before leaving, so closing the screen cannot start another query.
            resetSearch();

            onBackPressed();
        }
    }
}
