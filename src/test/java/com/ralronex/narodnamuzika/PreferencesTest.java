/*
 * Follows the start screen's options menu to its preferences entry, checks that the started intent
 * resolves to an activity, and builds PodcastPreferences with that intent. The first test reads
 * the play-mode row's summary, opens its choice dialog and picks the second entry. It then checks
 * both the updated summary and the value that getDefaultPlayMode returns. The second test checks
 * the value that getDefaultPlayMode returns before anything has been chosen.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Preferences, opened from the start screen's menu, sets the play mode stations read. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void playModeShowsItsSummaryAndAChangeReachesTheStations() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(start);
        start.onCreateOptionsMenu(menu);
        // The menu item is found by its title string, so a renamed title breaks this lookup rather
        // than the activity.
        start.onOptionsItemSelected(menu.findMenuItem(app.getString(R.string.options_menu_preferences)));
        Intent next = shadowOf(app).getNextStartedActivity();
        // resolveActivity returns null when no manifest entry matches the intent, which is why the
        // message blames the manifest.
        assertNotNull("PodcastPreferences is not in the manifest", app.getPackageManager().resolveActivity(next, 0));
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
        assertEquals(app.getString(R.string.options_menu_preferences), prefs.getSupportActionBar().getTitle());

        View row = playModeRow(prefs);
        assertEquals("Stream", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 is the second entry in the dialog's list, which the assertions below expect
        // to be Download.
        shadowOf(Looper.getMainLooper()).idle();

        // The row is looked up again after the change, because the list may rebind its children
        // once the summary changes.
        assertEquals("Download", ((TextView) playModeRow(prefs).findViewById(android.R.id.summary)).getText().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
    }

    /**
     * Robolectric does not lay out the preference list by itself, so the RecyclerView is measured
     * and laid out at a fixed 480 by 800 pixels. Its first child, taken here to be the play-mode
     * row, only exists after that layout.
     */
    private static View playModeRow(PodcastPreferences prefs) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((PodcastPreferencesFragment) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    @Test
    public void stationsPlayTheStreamUntilAModeIsChosen() {
        // Each test starts with a fresh application and no stored choice, so this reads the
        // fallback value.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }
}
