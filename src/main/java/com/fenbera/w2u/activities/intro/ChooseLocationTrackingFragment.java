package com.fenbera.w2u.activities.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppSettings;

/**
 * Intro slide for location tracking. The switch state is written to the "trackLocation" setting
 * as soon as it changes.
 */
public class ChooseLocationTrackingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private Context appContext;

    @Override
    public void onAttach(Context context) {
        // The application context is kept for writing settings, so the activity is not held.
        appContext = context.getApplicationContext();
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_choose_location_tracking, container, false);

        Switch trackingSwitch = v.findViewById(R.id.location_tracking_choice);
        // Shows the stored value, which is on until the user turns it off.
        trackingSwitch.setChecked(AppSettings.getAppSettings(appContext).getBoolean("trackLocation", true));
        trackingSwitch.setOnCheckedChangeListener(this);
        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        AppSettings.getAppSettings(appContext)
                .edit()
                .putBoolean("trackLocation", checked)
                .apply();
    }
}
