/*
 * Uses StationPlaybackTest's station list. For each station it starts a StreamServer on
 * StationTestSupport.PORT, opens the station from the start screen, and asks for track info
 * through a track row's context menu. The station's own track_types and track_descriptions arrays,
 * found by the class's simple name, decide which rows count as the stream, a file and an asset.
 * Every wait is a poll of up to 200 settle calls, each of which idles the main looper, sleeps 25
 * ms so background work can finish, and idles again. Stopping the server exercises the failure
 * path, and the restart in the finally block keeps the port served for the rest of the run.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralronex.narodnamuzika.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Track info on each station the start screen lists, from a track's context menu, against the
 * stand-in stream server: the live stream shows the server's status and song (and the next song
 * once it changes), a file from the server and a bundled asset (where the station lists them)
 * show their tags and description; with the server stopped a toast tells of the failure and the
 * waiting dialog closes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        return StationPlaybackTest.stations();
    }

    private final String stationClass;
    private final Application app = RuntimeEnvironment.getApplication();

    public TrackInfoTest(String stationClass) {
        this.stationClass = stationClass;
    }

    @Test
    public void showsTrackInfo() throws Exception {
        StreamServer server = StreamServer.start(StationTestSupport.PORT);
        StationServices services = new StationServices(stationClass);
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView stationList = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int index = Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(stationClass);
        stationList.performItemClick(null, index, index);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(stationClass).asSubclass(Activity.class), open);
        Activity station = controller.setup().get();
        services.run();

        Resources r = app.getResources();
        String name = stationClass.substring(stationClass.lastIndexOf('.') + 1);
        // getIdentifier builds names such as Radio192025_track_types; it returns 0 when no such
        // array exists, and getStringArray then throws.
        List<String> types = Arrays.asList(r.getStringArray(r.getIdentifier(name + "_track_types", "array", app.getPackageName())));
        String[] descriptions = r.getStringArray(r.getIdentifier(name + "_track_descriptions", "array", app.getPackageName()));

        // Every station must list a "stream" entry; only the file and asset entries are optional
        // below.
        int stream = types.indexOf("stream");
        String song = server.currentSong();
        Dialog info = showTrackInfo(station, stream);
        // endsWith allows the title text to carry a prefix before the song name.
        assertTrue(text(info, R.id.title_text).endsWith(song));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(station.getString(R.string.metadata_status_online)));
        server.nextSong();
        assertNotEquals(song, server.currentSong());
        // A fresh dialog after nextSong must show the new song, so a stale title would fail here.
        assertTrue(text(showTrackInfo(station, stream), R.id.title_text).endsWith(server.currentSong()));

        int file = types.indexOf("file");
        // indexOf returns -1 when the station lists no file track, and the check is then skipped.
        if (file >= 0) {
            info = showTrackInfo(station, file);
            assertEquals("Stand-in Orchestra", text(info, R.id.artist_text));
            assertEquals("1975", text(info, R.id.year_text));
            assertEquals(descriptions[file], text(info, R.id.description_text));
        }
        int asset = types.indexOf("asset");
        if (asset >= 0) {
            info = showTrackInfo(station, asset);
            assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
            assertFalse(text(info, R.id.artist_text).isEmpty());
            assertEquals(descriptions[asset], text(info, R.id.description_text));
        }

        server.stop();
        try {
            // The toast count is taken first, so the assertion below demands exactly one new toast
            // for the failure.
            int toasts = ShadowToast.shownToastCount();
            openTrackInfo(station, stream);
            // The loop stops as soon as a toast appears, or after 200 settles, which add up to at
            // least 5 seconds of sleeping.
            for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
                settle();
            }
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            // The dialog with id 3 must be gone once the failure has been reported.
            assertNull("the waiting dialog stays", shadowOf(station).getDialogById(3));
        } finally {
            // The restart sits in finally, so a failed assertion above still leaves the port
            // served.
            StreamServer.start(StationTestSupport.PORT);
        }

        if (asset >= 0) {
            // Rotated while a bundled track's info is fetched: Android prepares the restored
            // waiting dialog again, before the playlist has loaded.
            openTrackInfo(station, asset);
            // recreate destroys the activity and builds a new instance, which replaces the old
            // reference from here on.
            station = controller.recreate().get();
            station.showDialog(3);
            // There is no assertion here; the test passes as long as showing and settling the
            // restored dialog throws nothing.
            settle();
        }
    }

    /** Long-presses the track's row and picks the track-info entry of its context menu. */
    private static void openTrackInfo(Activity station, int position) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // Rows off screen have no view holder, so the list is scrolled and settled before
        // findViewHolderForAdapterPosition is asked.
        list.scrollToPosition(position);
        settle();
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        // The context menu is shown as an AlertDialog list, and its items are MenuItems.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = station.getString(R.string.audio_context_menu_track_info);
        // The loop does not break, so every item whose title matches is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getItemAtPosition(i)).getTitle())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Opens track info for the track, waits for its dialog, closes it with OK and returns it. */
    private static Dialog showTrackInfo(Activity station, int position) {
        openTrackInfo(station, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may still be the waiting one, so polling continues until a dialog that
        // is both showing and contains title_text appears.
        for (int i = 0; i < 200 && !(dialog.isShowing() && dialog.findViewById(R.id.title_text) != null); i++) {
            settle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("no track-info dialog", dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        // button1 is the dialog's positive button, the OK that closes it.
        assertTrue(dialog.findViewById(android.R.id.button1).performClick());
        settle();
        // Android prepares a managed dialog on every showDialog; Robolectric's ShadowActivity only
        // when it creates it, so the closed dialog is dropped to have the next show prepare it.
        station.removeDialog(2);
        // The dialog is returned after it is closed; its views still hold the text the caller
        // reads.
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The sleep between the two idles gives work off the main thread time to post its results.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
