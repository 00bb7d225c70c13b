package com.fenbera.w2u;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void settingsButtonOpensSettingsWhoseButtonOpensTheAppPage() throws Exception {
        MainActivity map = Robolectric.setupActivity(MainActivity.class);
        map.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = (SettingsActivity) start(shadowOf(map).getNextStartedActivity());

        settings.findViewById(R.id.change_location_permission_button).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:com.fenbera.w2u", page.getDataString());
    }
}
