/*
 * Backs the editable list of forecast locations with an in-memory list that mirrors the database
 * order, and keeps both in step on move, remove and undo. removeItem snapshots the location and
 * its daily and hourly forecasts, then deletes them on a background thread. undoLastRemoval waits
 * for that thread and reinserts the snapshot. Only the latest removal can be undone, and a move in
 * between makes undo append at the end. Widgets are refreshed when position 0 is affected.
 */
package com.fenbera.w2u.activities.location;

import android.app.Activity;

import com.fenbera.w2u.W2UApplication;
import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.db.LocationDao;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ForecastHelper;
import com.fenbera.w2u.widgets.AbstractAppWidget;

import de.greenrobot.dao.async.AsyncSession;

import java.util.LinkedList;
import java.util.List;

public class ForecastLocationDataProvider implements AbstractDataProvider {
    private Activity activity;
    private DaoSession daoSession;
    /**
     * In-memory rows in display order. A row's index here is what the adapter shows and what
     * moveItem writes back as that location's order.
     */
    private List<DataRepresentation> dataRepresentations;
    private DataRepresentation removedItem;
    private Location removedLocation;
    private List<DailyForecast> removedDailyForecasts;
    private List<HourlyForecast> removedHourlyForecasts;
    private Thread deleteThread;
    /**
     * -1 means there is no usable slot, so undo appends the row at the end of the list.
     */
    private int removedPosition = -1;

    public ForecastLocationDataProvider(Activity activity) {
        this.activity = activity;
        W2UApplication w2UApplication = (W2UApplication) activity.getApplication();
        daoSession = w2UApplication.getDaoSession();
        dataRepresentations = new LinkedList<>();
        reloadData();
    }

    /**
     * Rebuilds the rows from the database order and leaves the removal snapshot untouched.
     */
    public void reloadData() {
        dataRepresentations.clear();
        for (Location location : ForecastDBHelper.getLocationsByOrder(daoSession)) {
            long id = location.getId();
            dataRepresentations.add(new DataRepresentation(id, location));
        }

    }

    @Override
    public int getCount() {
        return dataRepresentations.size();
    }

    @Override
    public Data getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return dataRepresentations.get(index);
    }

    @Override
    public int undoLastRemoval() {
        if (removedItem != null) {
            int insertedPosition;
            // Example: removing index 3 of 5 leaves 4 rows, so 3 is still in range and the row
            // returns to its slot. If the list shrank to 2 rows meanwhile, 3 is out of range and
            // the row is appended at index 2.
            if (removedPosition >= 0 && removedPosition < dataRepresentations.size()) {
                insertedPosition = removedPosition;
            } else {
                insertedPosition = dataRepresentations.size();
            }

            dataRepresentations.add(insertedPosition, removedItem);

            removedItem = null;
            removedPosition = -1;
            if (removedLocation != null && removedDailyForecasts != null && removedHourlyForecasts != null) {
                // The delete started by removeItem must end first, or it could wipe the reinserted
                // rows. The inserts run on an async session, so this method returns before they
                // complete.
                try {
                    deleteThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                AsyncSession insertSession = daoSession.startAsyncSession();
                insertSession.insert(removedLocation);
                // Insert-or-replace means a forecast row with the same key is overwritten rather
                // than causing a conflict.
                insertSession.insertOrReplaceInTx(DailyForecast.class, removedDailyForecasts);
                insertSession.insertOrReplaceInTx(HourlyForecast.class, removedHourlyForecasts);
                // The position is returned so the caller can notify the adapter. Widgets refresh
                // only if the restored row is first.
                updateWidgetsIfFirst(insertedPosition);
                return insertedPosition;
            }
        }
        return -1;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // A same-position move returns early, with no database writes and no widget refresh.
        if (fromPosition == toPosition) {
            return;
        }

        // Removing and then adding at toPosition turns [A,B,C] into [B,C,A] when moving 0 to 2.
        final DataRepresentation item = dataRepresentations.remove(fromPosition);

        dataRepresentations.add(toPosition, item);
        // After a move the saved removal index no longer names the same slot, so a later undo
        // appends instead.
        removedPosition = -1;

        LocationDao locationDao = daoSession.getLocationDao();
        // Loads each location by id and writes its list index as the order wherever the two
        // differ. The cast to short limits stored orders to 32767.
        for (int i = 0; i < dataRepresentations.size(); i++ ) {
            Location location = locationDao.load(dataRepresentations.get(i).getId());
            if (location.getOrder() != i) {
                location.setOrder((short) i);
                location.update();
            }
        }

        // Both ends are checked, so moving a row into or out of the first slot refreshes widgets.
        updateWidgetsIfFirst(fromPosition);
        updateWidgetsIfFirst(toPosition);
    }

    @Override
    public void removeItem(int position) {
        // The removed row and its index become the single undo candidate, replacing any earlier
        // one.
        final DataRepresentation data = removedItem = dataRepresentations.remove(position);
        removedPosition = position;
        final long locationId = data.getId();

        // The snapshots are read on the calling thread before the delete thread starts, so they
        // capture the rows as they were.
        removedLocation = daoSession.getLocationDao().load(locationId);
        removedDailyForecasts = ForecastDBHelper.getAllDailyForecasts(daoSession, locationId);
        removedHourlyForecasts = ForecastDBHelper.getAllHourlyForecast(daoSession, locationId);

        // delete data in separate thread; undoLastRemoval waits for it
        deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ForecastDBHelper.deleteAllDataForForecastLocation(daoSession, locationId);
            }
        });
        deleteThread.start();

        updateWidgetsIfFirst(position);
    }

    /**
     * Refreshes widgets only for position 0; for example, removing index 2 leaves widgets as they
     * are.
     */
    private void updateWidgetsIfFirst(int position) {
        if (position != 0) {
            return;
        }
        AbstractAppWidget.updateWidgets(activity.getApplicationContext());
    }

    /**
     * Display row built from a Location. The name is shortened through ForecastHelper, and the
     * country line is the shortened country name followed by the country code in parentheses.
     */
    public static final class DataRepresentation implements Data {

        private long id;
        private String locationName;
        private String locationCountry;

        DataRepresentation(long id, Location location) {
            this.id = id;
            this.locationName = ForecastHelper.getForecastLocationShortName(location.getName());
            this.locationCountry = ForecastHelper.getForecastLocationShortName(location.getCountryName()) + " (" + location.getCountryCode() + ")";
        }

        @Override
        public final long getId() {
            return id;
        }

        /**
         * Returns the short location name, so default string rendering of a row shows that name.
         */
        @Override
        public final String toString() {
            return locationName;
        }

        @Override
        public final String getLocationName() {
            return locationName;
        }

        @Override
        public final String getLocationCountry() {
            return locationCountry;
        }

    }
}
