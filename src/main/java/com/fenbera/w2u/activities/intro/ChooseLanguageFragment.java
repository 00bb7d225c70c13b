/*
 * Lets the user pick the app language on an intro slide. A spinner shows display names from one
 * string array, while languageValues holds the locale codes at the same indices. The spinner
 * starts on the device locale if that code is listed, otherwise on "en_GB". Each selection passes
 * the chosen code to LocaleManager.
 */
package com.fenbera.w2u.activities.intro;

import android.content.Context;
import android.content.res.Resources;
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
import com.fenbera.w2u.utils.LocaleManager;

public class ChooseLanguageFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * The application context is captured in onAttach and used for locale changes, so the fragment
     * holds no reference to the activity.
     */
    private Context appContext;
    /**
     * Locale codes are loaded in onCreate, before the view exists. Index i must match item i of
     * the spinner's display array.
     */
    private String[] languageValues;
    private String defaultLocale;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        languageValues = getResources().getStringArray(R.array.languageValues);
        // The device locale: the app has already set its own default locale at start.
        defaultLocale = Resources.getSystem().getConfiguration().locale.toString();
    }

    @Override
    public void onAttach(Context context) {
        appContext = context.getApplicationContext();
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_choose_language, container, false);

        Spinner spinner = v.findViewById(R.id.language_choice);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(inflater.getContext(),
                R.array.languageArray, R.layout.intro_screen_spinner_item);
        adapter.setDropDownViewResource(R.layout.intro_scrteen_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        int selected = indexOfLocale(defaultLocale);
        // Falls back to "en_GB" when the device locale has no exact entry, since indexOfLocale
        // then returns -1.
        spinner.setSelection((selected >= 0) ? selected : indexOfLocale("en_GB"));
        spinner.setOnItemSelectedListener(this);
        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // i is the spinner position and indexes languageValues directly, so both arrays need the
        // same order and length.
        final String languageValue = languageValues[i];

        new Thread(new Runnable() {
            @Override
            public void run() {
                LocaleManager.setNewLocale(appContext, languageValue);
            }
        }).run();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Does a linear, exact, case-sensitive string match, so "en_GB" does not match "en-GB" or
     * "en_gb". Returns -1 when nothing matches.
     */
    private int indexOfLocale(String locale) {
        for (int i = 0; i < languageValues.length; i++) {
            if (locale.equals(languageValues[i])) {
                return i;
            }
        }
        return -1;
    }
}
