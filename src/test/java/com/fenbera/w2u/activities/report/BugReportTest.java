/*
 * Robolectric tests for the bug report screen. The draft text and the contact are kept in the
 * service settings under bugReport and bugUserInfo, and the screen is filled from them, here
 * opened through the settings list's reportBug entry. A successful send finishes the screen,
 * empties the stored draft, and makes the stub server append the post to
 * target/stub-server/bug-reports.txt. A blank text or a failed send keeps the screen open, shows
 * messageNotSent, and leaves the draft as the test expects.
 */
package com.fenbera.w2u.activities.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;
import com.fenbera.w2u.activities.settings.MainSettings;
import com.fenbera.w2u.utils.ServiceSettings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences service = ServiceSettings.getServiceSettings(app);

    @Test
    public void reportFromSettingsKeepsTheDraftAndIsPostedWithTheSettings() throws Exception {
        // The nanoTime suffix makes the draft unique, so the line found in the shared report file
        // belongs to this run.
        String draft = "Widget shows no rain " + System.nanoTime();
        // commit writes at once, before the report screen reads the values.
        service.edit().putString("bugReport", draft).putString("bugUserInfo", "me@mail.example").commit();
        MainSettings settings = Robolectric.buildActivity(MainSettings.class,
                new Intent(app, MainSettings.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // The settings row is found by comparing each adapter item with the preference object
        // itself.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference("reportBug")) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        Activity report = start(nextStartedActivity(settings));
        assertEquals(draft, ((EditText) report.findViewById(R.id.bugsTxt)).getText().toString());
        assertEquals("me@mail.example", ((EditText) report.findViewById(R.id.bugsUserInfo)).getText().toString());

        offline("http", () -> { // sent over https only
            report.findViewById(R.id.bugsSend).performClick();
            waitFor(report::isFinishing);
        });
        // A sent report leaves an empty string as the stored draft.
        assertEquals("", service.getString("bugReport", null));
        // orElse("") makes a missing line fail the assertion below with the empty text as its
        // message, rather than throw.
        String posted = Files.readAllLines(Paths.get("target/stub-server/bug-reports.txt")).stream()
                .filter(line -> line.contains(draft)).findFirst().orElse("");
        // The posted line holds the contact as JSON, the device text, and the settings in
        // <key:value> form, here the temperature unit and the stored contact.
        assertTrue(posted, posted.contains("\"contact\":\"me@mail.example\"") && posted.contains("robolectric")
                && posted.contains("<temperature:CELSIUS>") && posted.contains("<bugUserInfo:me@mail.example>"));
    }

    @Test
    public void anEmptyTextOrAFailedSendKeepsTheDraftAndShowsNotSent() throws Exception {
        // Whitespace-only text is not sent, and the stored draft reads "" afterwards.
        assertNotSent("  ", "");
        // With https cut off, the send fails and the typed text stays as the draft.
        offline("https", () -> assertNotSent("App closes on start", "App closes on start"));
    }

    private void assertNotSent(String text, String kept) throws Exception {
        Activity report = Robolectric.setupActivity(BugReport.class);
        ((EditText) report.findViewById(R.id.bugsTxt)).setText(text);
        report.findViewById(R.id.bugsSend).performClick();
        String notSent = app.getString(R.string.messageNotSent);
        // The notice is searched in the whole window's view tree, so it is found whatever view
        // shows it.
        waitFor(() -> shows(report.getWindow().getDecorView(), notSent));
        assertFalse(report.isFinishing());
        assertEquals(kept, service.getString("bugReport", null));
    }

    /**
     * Searches depth first and stops at the first match; contentEquals compares against the
     * CharSequence from getText directly, without calling toString on it.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a plain view skips the loop and the
        // method returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
