/*
 * Holds the shared location data provider in a fragment without a view, creating it in onCreate.
 * reloadData casts to the concrete provider to refresh it from the database.
 */
package com.fenbera.w2u.activities.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ForecastLocationDataProviderFragment extends Fragment {

    private AbstractDataProvider dataProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataProvider = new ForecastLocationDataProvider(getActivity());
    }

    public AbstractDataProvider getDataProvider() {
        return dataProvider;
    }

    public void reloadData() {
        ((ForecastLocationDataProvider) dataProvider).reloadData();
    }
}
