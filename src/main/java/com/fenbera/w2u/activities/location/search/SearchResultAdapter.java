/*
 * Renders each LocationItem in the search dropdown as a row with a title (getName) and a
 * description (getSubName), inflated from search_result_location_item. Recycled row views are
 * reused, and a null item leaves the row unchanged.
 */
package com.fenbera.w2u.activities.location.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbera.w2u.R;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<LocationItem> {
    private LayoutInflater inflater;

    public SearchResultAdapter(Context context, ArrayList<LocationItem> list) {
        // The resource id is 0 because getView inflates its own layout and never uses the default
        // one.
        super(context, 0, list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        View view;

        // Inflates a new row only when there is no recycled view. parent is passed with attach set
        // to false so layout params apply without adding the row twice.
        if (v == null) {
           view = inflater.inflate(R.layout.search_result_location_item, parent, false);
        } else {
            view = v;
        }

        LocationItem location = getItem(position);

        if (location != null) {
            TextView title = view.findViewById(R.id.search_item_title);
            TextView desc = view.findViewById(R.id.search_item_description);

            title.setText(location.getName());
            desc.setText(location.getSubName());
        }

        return view;
    }
}
