/*
 * Generic intro slide that only inflates a layout given by resource id. newInstance stores the id
 * in the fragment arguments so it survives recreation, onCreate reads it back, and onCreateView
 * inflates it.
 */
package com.fenbera.w2u.activities.intro;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Slide extends Fragment {

    /**
     * Stays 0 when the arguments lack the key, e.g. when built with the plain constructor instead
     * of newInstance.
     */
    private int layoutResId;

    public static Slide newInstance(int layoutResId) {
        Slide slide = new Slide();

        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        slide.setArguments(args);

        return slide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null && getArguments().containsKey("layoutResId")) {
            layoutResId = getArguments().getInt("layoutResId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(layoutResId, container, false);
        return v;
    }
}
