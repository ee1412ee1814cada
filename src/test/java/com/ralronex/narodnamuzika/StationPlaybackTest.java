/*
 * Runs one full playback pass for each station class listed in the station_classes array of
 * stations.xml. Each pass opens the station from the start screen's list, builds the station
 * activity with the intent that was started, and calls run on a StationServices made for that
 * class after setup, after every tap and after every resume. Time passes only by idling the
 * Robolectric main looper, which is what moves the current-time label and the blink timer. The
 * test checks that stopping the screen freezes both on screen. The broadcasts checked near the end
 * come from the application's recorded list.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralronex.narodnamuzika.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Playback on each station the start screen lists (R.array.station_classes): open it from the
 * start screen (every control inside the screen), Play, Share, Pause (the time blinks), Play
 * again, Next and Previous, Stop, Shuffle and Repeat, Refresh (the station's PlaylistManager
 * expands and saves), Up.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationPlaybackTest {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        List<Object[]> stations = new ArrayList<Object[]>();
        // The resource file is parsed directly as XML, so building the parameter list needs no
        // application instance.
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/stations.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (array.getAttribute("name").equals("station_classes")) {
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    // Each item holds a fully qualified class name; trim removes the whitespace
                    // around the XML text.
                    String station = items.item(j).getTextContent().trim();
                    // -Dstation=Radio192025,... runs only those stations.
                    if (System.getProperty("station", "").isEmpty()
                            || Arrays.asList(System.getProperty("station").split(",")).contains(station.substring(station.lastIndexOf('.') + 1))) {
                        // With -Dstation=Radio192025, only the item whose simple name after the
                        // last dot is Radio192025 is kept; an unset or empty property keeps every
                        // item.
                        stations.add(new Object[] {station});
                    }
                }
            }
        }
        return stations;
    }

    private final String stationClass;
    private final Application app = RuntimeEnvironment.getApplication();

    public StationPlaybackTest(String stationClass) {
        this.stationClass = stationClass;
    }

    @Test
    public void playsFromTheStartScreen() throws Exception {
        StationServices services = new StationServices(stationClass);
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start screen's list is taken to be the first child of the content frame.
        ListView stationList = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The position in station_classes also serves as the row position in the list and as the
        // index into station_titles below.
        int index = java.util.Arrays.asList(app.getResources().getStringArray(R.array.station_classes)).indexOf(stationClass);
        stationList.performItemClick(null, index, index);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Tapping the row must start the station class itself, not some other screen.
        assertEquals(stationClass, open.getComponent().getClassName());
        assertNotNull("not in the manifest", app.getPackageManager().resolveActivity(open, 0));

        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(stationClass).asSubclass(Activity.class), open).setup();
        AndromoActivity station = (AndromoActivity) screen.get();
        services.run();
        assertEquals(app.getResources().getStringArray(R.array.station_titles)[index],
                station.getSupportActionBar().getTitle().toString());
        assertTrue(((RecyclerView) station.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        // Each control's right edge is compared with the decor width, so all six controls must fit
        // across the screen and have a nonzero width.
        int width = station.getWindow().getDecorView().getWidth();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = station.findViewById(id);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            assertTrue("off the screen: " + control, control.getWidth() > 0 && at[0] + control.getWidth() <= width);
        }

        click(station, R.id.play, services);
        assertEquals(PlaybackState.Playing, services.audio.getState());
        assertEquals(services.audio.getCurrentItem().toString(), text(station, R.id.track_title));
        // Idling for 2100 ms covers two whole seconds plus a margin, so the label reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(station, R.id.time_current));
        // Off screen the time stands still; back on screen it runs again.
        screen.pause().stop();
        // While the screen is stopped, 2000 ms pass without the label changing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(station, R.id.time_current));
        screen.restart().resume();
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The label reads 0:05 because playback kept running while the screen was stopped: 2.1 +
        // 2.0 + 1.0 = 5.1 seconds, shown in whole seconds.
        assertEquals("0:05", text(station, R.id.time_current));

        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must begin with listening_to formatted with the current item's title;
        // anything may follow it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                station.getString(R.string.listening_to, services.audio.getCurrentItem().title)));

        click(station, R.id.pause, services);
        assertEquals(PlaybackState.Paused, services.audio.getState());
        View time = station.findViewById(R.id.time_current);
        // One interval hides the label and a second interval shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Off screen the blinking stops; back on screen it blinks again.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        // The label was visible when the screen stopped, and a full interval then leaves it
        // visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.restart().resume();
        services.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        // After resuming, one interval hides the label again, so blinking restarts from the
        // visible state.
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(station, R.id.play, services);
        assertEquals(PlaybackState.Playing, services.audio.getState());
        // Playing again continues from the paused position, so the label is never back at 0:00.
        assertNotEquals("0:00", text(station, R.id.time_current));

        Playlist playlist = services.audio.getPlaylist();
        // Next and Previous are only tried with at least two tracks; the expected indexes 1 and 0
        // assume that playback began at the first track.
        if (playlist.size() > 1) {
            click(station, R.id.next, services);
            assertEquals(1, playlist.getCurrentIndex());
            click(station, R.id.prev, services);
            assertEquals(0, playlist.getCurrentIndex());
        }

        click(station, R.id.stop, services);
        assertEquals(PlaybackState.Stopped, services.audio.getState());
        // After Stop, the play button must be visible again.
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

        // Shuffle goes on and off again; repeat goes through one track, all tracks and off.
        for (int[] tap : new int[][] {{R.id.indicator_shuffle, R.string.audio_shuffle_is_on}, {R.id.indicator_shuffle, R.string.audio_shuffle_is_off},
                {R.id.indicator_repeat, R.string.repeating_current_song}, {R.id.indicator_repeat, R.string.repeating_all_songs},
                {R.id.indicator_repeat, R.string.repeat_is_off}}) {
            click(station, tap[0], services);
            // Only the latest toast is read, so each tap's message is checked immediately after
            // that tap.
            assertEquals(station.getString(tap[1]), ShadowToast.getTextOfLatestToast());
        }

        // Refresh runs the station's own PlaylistManager: EXPAND from its arrays, then SAVE.
        assertTrue(shadowOf(station).clickMenuItem(R.id.refresh));
        // The recorded list holds every broadcast since the test began, so the check below tests
        // for membership rather than order.
        services.run();
        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent.add(broadcast.getAction());
        }
        // The broadcast actions here start with the fully qualified station class, not only its
        // simple name.
        String manager = stationClass + ".PlaylistManager.broadcast.";
        assertTrue(sent.toString(), sent.contains(manager + "PLAYLIST_EXPANDED") && sent.contains(manager + "PLAYLIST_SAVED"));

        shadowOf(station).clickMenuItem(android.R.id.home);
        // Up must start the first class in activity_000_classes and finish the station screen.
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0],
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    /**
     * performClick returns true only when the view has a click listener, so a control that is not
     * wired up fails here before run is called.
     */
    private static void click(Activity station, int id, StationServices services) throws Exception {
        assertTrue(station.findViewById(id).performClick());
        services.run();
    }

    private static String text(Activity station, int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }
}
