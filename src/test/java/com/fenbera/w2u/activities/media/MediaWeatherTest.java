/*
 * Robolectric tests for the media screen and its list adapter. loaded opens the screen and waits
 * until rows appear or a toast is shown, so the same helper serves both the success test and the
 * failure test. list gives the RecyclerView a fixed size and lays it out, so rows exist to be read
 * and tapped. tap binds a single-item adapter on its own and returns the activity that the tap
 * started, to check which link form is opened.
 */
package com.fenbera.w2u.activities.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbera.w2u.AppTestSupport;
import com.fenbera.w2u.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaWeatherTest extends AppTestSupport {

    private static MediaWeather loaded() throws Exception {
        MediaWeather screen = Robolectric.buildActivity(MediaWeather.class).setup().get();
        // Either outcome ends the wait; the test then decides which one it expected.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || list(screen).getChildCount() > 0);
        return screen;
    }

    private static RecyclerView list(MediaWeather screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // A RecyclerView creates child rows only after it is measured and laid out; without this,
        // getChildCount would stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Taps the only row of a list on an activity, holding the link, and answers the activity it opens. */
    private static Intent tap(String link) throws Exception {
        // The item's link is stored under "l"; the other keys only fill the row.
        MediaItem item = new MediaItem(new JSONObject().put("t", "T").put("d", "D").put("l", link).put("st", "S"));
        MediaListAdapter adapter = new MediaListAdapter(Arrays.asList(item));
        MediaListAdapter.MyViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(Robolectric.setupActivity(Activity.class)), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        // Returns null when the tap started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadsTheStubsVideosAndATapOpensTheVideo() throws Exception {
        offline("http", () -> { // the list comes over https only
            MediaWeather screen = loaded();
            RecyclerView list = list(screen);
            // The stub serves seven videos; only the first row is read and tapped.
            assertEquals(7, list.getAdapter().getItemCount());
            View row = list.getChildAt(0);
            assertEquals("How a cold front passes", ((TextView) row.findViewById(R.id.media_title)).getText().toString());
            assertEquals("2024-11-04", ((TextView) row.findViewById(R.id.media_stamp)).getText().toString());
            row.performClick();
            assertEquals("https://video.example/watch?v=front01", shadowOf(screen).getNextStartedActivity().getDataString());
        });
    }

    @Test
    public void aTapOpensTheYouTubeAppElseOnlyAnHttpLink() throws Exception {
        // An ftp link starts no activity, while an http link is opened unchanged.
        assertNull(tap("ftp://video.example/watch?v=front01"));
        assertEquals("http://video.example/watch?v=front01", tap("http://video.example/watch?v=front01").getDataString());

        // Registering a resolver for the vnd.youtube intent makes the YouTube app look installed,
        // so the same https link is then opened as vnd.youtube: with its v value.
        ResolveInfo youTube = new ResolveInfo();
        youTube.activityInfo = new ActivityInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:front01")), youTube);
        assertEquals("vnd.youtube:front01", tap("https://video.example/watch?v=front01").getDataString());
    }

    @Test
    public void aFailedLoadAsksToCheckTheNetwork() throws Exception {
        // The failed load ends in a toast, whose text is read after the block returns.
        offline("https", MediaWeatherTest::loaded);
        assertEquals("Please check the network connection.", ShadowToast.getTextOfLatestToast());
    }
}
