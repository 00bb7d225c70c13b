/*
 * Configuration activity for a newly placed widget. It reads the widget id from the launch extras
 * and, when the add button is pressed, returns RESULT_OK with that id so the host keeps the
 * widget.
 */
package com.fenbera.w2u.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenbera.w2u.R;

public class AppWidgetConfigure extends AppCompatActivity {

    Button addButton;
    private Spinner locationSpinner;
    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no id, which makes onCreate finish
     * at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Context context = AppWidgetConfigure.this;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Toast.makeText(AppWidgetConfigure.this, "HelloWidgetConfig.onClick(): " + String.valueOf(widgetId), Toast.LENGTH_LONG).show();
            Intent resultValue = new Intent();
            // The host expects the same EXTRA_APPWIDGET_ID back in the result.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting RESULT_CANCELED first means that leaving by back, or by the missing-id finish
        // below, reports cancellation, so the host does not keep the widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_config);

        locationSpinner = findViewById(R.id.location_spinner);

        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(clickListener);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
}
