/*
 * Intro slide that lets the user pick a temperature unit from a spinner. Every selection saves the
 * matching code from temperatureValues under the "temperature" setting. The spinner starts on its
 * first entry, and display entries and stored values are matched only by position.
 */
package com.fenbera.w2u.activities.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppSettings;

public class ChooseTemperatureFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private Context appContext;
    /**
     * Stored codes that parallel the spinner's display entries, read in onCreate before
     * onCreateView needs them.
     */
    private String[] temperatureValues;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        temperatureValues = getResources().getStringArray(R.array.temperatureValues);
    }

    @Override
    public void onAttach(Context context) {
        appContext = context.getApplicationContext();
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_choose_temperature, container, false);

        Spinner spinner = v.findViewById(R.id.temperature_choice);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(inflater.getContext(),
                R.array.temperatureArray, R.layout.intro_screen_spinner_item);
        adapter.setDropDownViewResource(R.layout.intro_scrteen_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        //Default selection is first one.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(this);
        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the value array directly, so reordering one array without the other
        // saves the wrong unit.
        final String temperatureValue = temperatureValues[i];
        // Saved with apply(), so the write is asynchronous. Each selection overwrites the previous
        // value, including the starting one if the spinner reports it.
        AppSettings.getAppSettings(appContext)
                .edit()
                .putString("temperature", temperatureValue)
                .apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
