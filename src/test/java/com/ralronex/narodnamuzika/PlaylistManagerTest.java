/*
 * Calls Radio192025_PlaylistManager's onHandleIntent directly on the test thread, with actions and
 * extras written out as strings, and records each playlist broadcast as its last action segment
 * plus any STATUS extra, so each test compares the whole sequence in heard. setUp gives the
 * manager a current playlist built from an expander for the station's folder, which EXPAND fills
 * from the station's resource arrays; results are read back through the manager's static getters.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Radio192025_PlaylistManager's EXPAND (with SAVE), LOAD with its maximum age, its errors and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action prefix carries the station name, the extra prefix does not; both are spelled out
     * here as strings.
     */
    private static final String ACTION = "com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.";
    private static final String EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.";
    private static final String FILE = "Radio192025_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private Radio192025_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast." + b);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // replaceAll keeps what follows the last dot, so a PLAYLIST_NOT_LOADED broadcast
                // with STATUS STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
        // Only create is run; send calls onHandleIntent itself, so every action is handled before
        // send goes on.
        manager = Robolectric.buildService(Radio192025_PlaylistManager.class).create().get();
        Radio192025_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Radio192025/radio_playlist", "Radio 192025").build());
    }

    private void send(String action, Intent intent) {
        // Idling the main looper delivers what the call broadcast, so heard is complete when send
        // returns.
        manager.onHandleIntent(intent.setAction(ACTION + action).putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expand() {
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio192025_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio192025_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio192025_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio192025_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void load(long maxAgeMillis) {
        send("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    @Test
    public void expandsSavesAndLoads() {
        expand();
        assertEquals(PlaylistStatus.SAVED, Radio192025_PlaylistManager.getStatus(app));
        Playlist expanded = Radio192025_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Radio192025", expanded.folder);
        assertTrue(expanded.getItem(2).isLocalAsset());

        // Clearing the current playlist makes the one checked after LOAD come from the saved file.
        Radio192025_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written and may be up to 60000 ms old, so it loads as FRESH.
        load(60000);
        Playlist loaded = Radio192025_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Radio192025_PlaylistManager.getStatus(app));
        assertTrue(loaded.matches(expanded));
        assertTrue(loaded.getItem(0).isSameAs(expanded.getItem(0)) && loaded.getItem(0).kind.isStream());
        assertEquals("Track 2", loaded.getItem(2).title);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
    }

    @Test
    public void loadRefusesStaleMissingAndBrokenFiles() throws Exception {
        // Before any EXPAND no file exists, hence NOT_FOUND; after the 20 ms sleep the saved file
        // is older than the 10 ms limit, hence STALE.
        load(60000);
        expand();
        Thread.sleep(20);
        load(10);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"tracks\": [".getBytes("UTF-8"));
        }
        // The truncated JSON is reported as ERROR_LOADING, not STALE, though its timestamp is 1.
        load(0);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // CANCEL goes through onStartCommand while the other actions go straight to
        // onHandleIntent; after it both LOAD and EXPAND end in ERROR with a CANCELLED status, and
        // only the first two broadcasts are checked.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        load(60000);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio192025_PlaylistManager.getStatus(app));
        expand();
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard.subList(0, 2));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
    }
}
