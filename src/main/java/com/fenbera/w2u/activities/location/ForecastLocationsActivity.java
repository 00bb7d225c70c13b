/*
 * Screen for managing forecast locations. It adds a data-provider fragment and a list fragment
 * under the tags "data provider" and "list view", then finds them by tag to pass events between
 * them. The floating button opens location search unless the user-location limit is reached. A
 * successful result reloads the provider and refreshes the whole list. Removals show an undo
 * snackbar that restores the row through the provider. Removals and search results both set the
 * "changed" setting.
 */
package com.fenbera.w2u.activities.location;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenbera.w2u.R;
import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.activities.AppCompatThemedActivity;
import com.fenbera.w2u.activities.location.search.ForecastLocationSearchActivity;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.ForecastDBHelper;

public class ForecastLocationsActivity extends AppCompatThemedActivity {
    private static final String logTag = ForecastLocationsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_locations);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.aFLToolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception is only logged, so a failed count or launch leaves the screen
                // unchanged.
                try {
                    DaoSession daoSession = ((W2UApplication) getApplication()).getDaoSession();
                    long numberOfUserDefinedLocations = ForecastDBHelper.getNumberOfUserDefinedLocations(daoSession);
                    // The check uses MAX_USER_LOCATIONS minus one. For example, with a limit of
                    // 10, search opens only while fewer than 9 user locations exist.
                    if (numberOfUserDefinedLocations >= ForecastDBHelper.MAX_USER_LOCATIONS - 1L) {
                        Snackbar.make(findViewById(R.id.container), R.string.reached_maximum_locations, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(ForecastLocationsActivity.this, ForecastLocationSearchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, ForecastLocationSearchActivity.REQUEST_CODE);
                } catch (Exception e) {
                    AppLog.e(logTag, e.getMessage());
                }
            }
        });

        // Fragments are added only on first creation, and after recreation the fragment manager
        // restores them under the same tags. The provider fragment is committed first, so its
        // onCreate builds the provider before the list fragment asks for it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(new ForecastLocationDataProviderFragment(), "data provider")
                    .commit();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ForecastLocationsFragment(), "list view")
                    .commit();
        }
    }

    /**
     * Called by the list fragment with the removed position. The undo action asks the provider to
     * restore the last removal and, for a non-negative result, has the list animate the insertion.
     */
    public void onItemRemoved(int position) {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.container),
                R.string.snack_bar_text_item_removed,
                Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getDataProvider().undoLastRemoval();
                // A negative result means undo reported no restored position, so the list is not
                // notified.
                if (position >= 0) {
                    ForecastLocationsFragment fragment = (ForecastLocationsFragment) getSupportFragmentManager().findFragmentByTag("list view");
                    fragment.notifyItemInserted(position);
                }
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.snackbar_action_color_done));
        snackbar.show();
        // The flag is set as soon as the row is removed, whether or not the user later taps undo.
        markSettingsChanged();
    }

    public void onItemClicked(int position) {
        getSupportFragmentManager().findFragmentByTag("list view");
        getDataProvider().getItem(position);
    }

    /**
     * Requires the "data provider" fragment to be present in the fragment manager.
     */
    public AbstractDataProvider getDataProvider() {
        ForecastLocationDataProviderFragment fragment = (ForecastLocationDataProviderFragment) getSupportFragmentManager().findFragmentByTag("data provider");
        return fragment.getDataProvider();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every OK result is handled, whatever the request code. The provider rebuilds from the
        // database and the adapter gets a full change, since the new row's position is not known
        // here.
        if (resultCode == RESULT_OK) {
            ForecastLocationDataProviderFragment dataFragment = (ForecastLocationDataProviderFragment) getSupportFragmentManager().findFragmentByTag("data provider");
            dataFragment.reloadData();

            ForecastLocationsFragment viewFragment = (ForecastLocationsFragment) getSupportFragmentManager().findFragmentByTag("list view");
            viewFragment.notifyDataSetChanged();
            markSettingsChanged();
        }
    }

    /**
     * Only sets the flag to true; nothing in this class clears it.
     */
    private void markSettingsChanged() {
        AppSettings.getAppSettings(this)
                .edit()
                .putBoolean("changed", true)
                .apply();
    }
}
