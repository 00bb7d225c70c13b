/*
 * Fetches a list of media entries from a web service in the background and shows them in a
 * RecyclerView. onCreate connects the list to a MediaListAdapter that shares the mediaItems list,
 * then starts LoadMediaTask. The task shows a progress dialog, runs loadMedia off the main thread,
 * and on completion refreshes the adapter and reports the outcome through one reused Toast.
 * loadMedia returns 0 for no response or unreadable data, 1 for a usable array and 2 when the
 * array's first element is absent or null. onDestroy and onBackPressed dismiss the dialog, and
 * onDestroy also cancels an unfinished task and the toast.
 */
package com.fenbera.w2u.activities.media;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.fenbera.w2u.R;
import com.fenbera.w2u.activities.AppCompatThemedActivity;
import com.fenbera.w2u.utils.WebServiceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWeather extends AppCompatThemedActivity {

    private static final String logTag = "MediaWeather";
    private RecyclerView recyclerView;
    private MediaListAdapter adapter;
    /**
     * Shared with the adapter by reference; it is changed only on the UI thread, because the
     * background load posts each addition through runOnUiThread.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    private ProgressDialog progressDialog;
    private Toast toast;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadMediaTask loadTask;
    private Button emptyButton;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_media_forecast);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.aWMToolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new MediaListAdapter(mediaItems);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The shadow decoration is added only below Lollipop, and the cast requires
        // material_shadow_z1 to be a nine-patch drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.material_shadow_z1)));
        }

        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.list_divider_h), true));

        // The task starts before toast is created on the next line; onPostExecute is delivered
        // later on the main thread, after onCreate returns, so toast is set by the time it is
        // used.
        loadTask = new LoadMediaTask();
        loadTask.execute();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onDestroy() {
        // Clearing the animator and adapter lets the RecyclerView drop its references to rows and
        // items before the activity is destroyed.
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;

        // dismiss can throw if the dialog's window is already detached, so that failure is
        // swallowed, and the reference is cleared only when dismiss succeeds.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignore) {
            }
        }

        // cancel(true) interrupts doInBackground, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so the adapter and toast are not used after this point.
        if (loadTask != null && loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        if (toast != null) {
            toast.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the dialog before the back press finishes the activity, so the dialog is not left
        // attached to a closing window.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignore) {
            }
        }
        super.onBackPressed();
    }

    /**
     * Runs on the background thread and returns the status code read by onPostExecute. The request
     * carries the default locale's language and country plus the app version; if filling these
     * fails, the request is still sent with whatever was added.
     */
    private Integer loadMedia() {

        Integer result = 0;
        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("language", Locale.getDefault().getLanguage());
            postDataParams.put("country", Locale.getDefault().getCountry());
            postDataParams.put("v", getString(R.string.app_version));
        } catch (Exception ignore) {
        }

        // A null response leaves result at 0, which onPostExecute reports as a network problem.
        String response = WebServiceHelper.getData("https://services.forecast-service.example/android/getMedia.php", postDataParams);
        if (response != null) {
            result = 1;
            try {
                JSONArray jsonItems = new JSONArray(response);
                // isNull(0) is true for an empty array and for an array whose first element is
                // JSON null, and either case gives 2. For example, a body of [] gives 2, while a
                // body that is not a JSON array throws and resets result to 0.
                if (!jsonItems.isNull(0)) {
                    int jsonItemsCount = jsonItems.length();
                    for (int i = 0; i < jsonItemsCount; i++) {
                        // getJSONObject sits outside the inner try, so a non-object element
                        // reaches the outer catch and makes the whole load report 0, though items
                        // already posted stay in the list.
                        JSONObject jsonItemObject = jsonItems.getJSONObject(i);
                        try {
                            // An entry missing a key is skipped on its own, so a response with
                            // some bad entries still delivers the good ones with result 1.
                            final MediaItem tmpMediaItem = new MediaItem(jsonItemObject);
                            // Added on the UI thread, where the adapter reads the list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // These posts reach the main looper before AsyncTask delivers
                                    // the task's result, so every item is in the list by the time
                                    // onPostExecute calls notifyDataSetChanged.
                                    mediaItems.add(tmpMediaItem);
                                }
                            });
                        } catch (IllegalArgumentException ignore) {
                        } catch (JSONException ignore) {
                        }
                    }
                } else {
                    result = 2;
                }

            } catch (Exception ignore) {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Inner task that reads and writes the activity's fields; onPreExecute, onPostExecute and
     * onCancelled run on the main thread, while doInBackground runs on a worker thread.
     */
    private final class LoadMediaTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected final void onPreExecute() {
            if (emptyButton != null) {
                emptyButton.setVisibility(View.GONE);
            }

            // A dialog still showing from an earlier load is dismissed before its reference is
            // replaced, so it is not left on screen with nothing pointing to it.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignore) {
                }
            }

            progressDialog = new ProgressDialog(MediaWeather.this);
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(true);
            // Cancelable lets a back press close the dialog without cancelling the task; the load
            // continues and its result is still shown.
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected final Integer doInBackground(Void... p) {
            return loadMedia();
        }

        @Override
        protected final void onPostExecute(Integer res) {

            if (adapter != null) {
                // One full refresh after all items are in, rather than per-item insert
                // notifications.
                adapter.notifyDataSetChanged();
            }

            // The empty state depends on the list size, not on res, so a load that adds some items
            // before failing shows no empty button.
            if (mediaItems.size() == 0 && emptyButton != null) {
                emptyButton.setVisibility(View.VISIBLE);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignore) {
                }
            }

            // res 1 shows nothing; 0 asks the user to check the network, and 2 shows the
            // noMoviesAtTheMoment message.
            if (res == 0) {
                toast.setText(getString(R.string.checkNetwork));
                toast.show();
            } else if (res == 2) {
                toast.setText(getString(R.string.noMoviesAtTheMoment));
                toast.show();
            }
        }

        @Override
        protected final void onCancelled() {

            // When the task is cancelled only the dialog needs closing, since onPostExecute will
            // not run.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignore) {
                }
            }
            super.onCancelled();
        }
    }
}
