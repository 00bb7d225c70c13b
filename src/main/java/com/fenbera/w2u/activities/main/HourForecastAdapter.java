/*
 * Binds HourForecast entries to rows of list_item_hour, showing the hour, temperature, feels-like
 * temperature and weather icon. Rainfall, humidity, UV and wind rows are shown only when they have
 * a value. Every row is disabled, so the list is for display only and items cannot be selected or
 * clicked.
 */
package com.fenbera.w2u.activities.main;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;

import java.util.ArrayList;

public class HourForecastAdapter extends ArrayAdapter<HourForecast> {
    private static final String logTag = HourForecastAdapter.class.getSimpleName();
    /**
     * The same list instance given to the superclass, so later changes to it show in both.
     */
    private ArrayList<HourForecast> forecasts;

    public HourForecastAdapter(Context context, int textViewResourceId, ArrayList<HourForecast> forecasts) {
        super(context, textViewResourceId, forecasts);
        this.forecasts = forecasts;
    }

    @Override
    @NonNull
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        View view;

        if (v == null) {
            LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            //noinspection ConstantConditions
            view = inflater.inflate(R.layout.list_item_hour, parent, false);
        } else {
            view = v;
        }

        HourForecast forecast = null;

        try {
            // An out-of-range position is logged, and the view is returned unbound.
            forecast = forecasts.get(position);
        } catch (IndexOutOfBoundsException e) {
            AppLog.e(logTag, e.getMessage());
        }

        if (forecast == null) {
            return view;
        }

        // Set Time of Hour Forecast item
        TextView textView = view.findViewById(R.id.mainHour06);
        textView.setText(forecast.hour);

        // Set Temperature
        textView = view.findViewById(R.id.mainWeatherTemperature06);
        textView.setText(getContext().getString(R.string.labelTempertureDegree, forecast.temp));
        textView.setTextColor(forecast.tempColor);

        // Set Feels Like Temperature
        textView = view.findViewById(R.id.feelslike06);
        textView.setText(getContext().getString(R.string.labelTempertureDegree, forecast.feelsLike));
        textView.setTextColor(forecast.feelsLikeColor);

        // Set Rain Amount
        textView = view.findViewById(R.id.rainfallamount06);

        // Each optional field sets its visibility in both branches. Recycled rows therefore never
        // keep a previous hour's visibility. For example, rainfall 0.0 hides the row, while 1.2
        // shows it in a fixed light blue.
        if (forecast.rainfallamount > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.labelRainfall, forecast.rainfallamount));
            textView.setTextColor(Color.parseColor("#89BEFF"));
        } else {
            textView.setVisibility(View.GONE);
        }

        // Set Humidity
        textView = view.findViewById(R.id.humid06);

        // A humidity of 0 or less counts as having no value and hides the row.
        if (forecast.humidity > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.labelHumidityPercent, forecast.humidity));
        } else {
            textView.setVisibility(View.GONE);
        }

        // Set UV Index
        textView = view.findViewById(R.id.uvIndex06);

        if (forecast.uv > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.labelUVIndex, forecast.uv));
            textView.setTextColor(forecast.uvColor);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Set Wind info
        textView = view.findViewById(R.id.wind06);

        // Only an exact empty string hides the wind row. Any other value is shown, formatted
        // together with the direction.
        if (!"".equals(forecast.wind)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getContext().getString(R.string.labelWind, forecast.wind, forecast.winddirection));
        } else {
            textView.setVisibility(View.GONE);
        }

        // Set Weather Icon
        ImageView imageView = view.findViewById(R.id.mainWeatherImageF06);
        imageView.setImageResource(forecast.resourceId);

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled returning false, this makes every row non-selectable with no
        // click feedback.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
