/*
 * One end-to-end Robolectric test drives the real MainActivity and Radio192025 against the local
 * StreamServer, while StationServices delivers the services they start. Each services.run() call
 * pushes the intents started so far into AudioCacheService and AudioService. Results are checked
 * through the broadcasts recorded on the application, which last() searches newest first. The
 * steps must run in order: the station is set up and bound before the cache load is checked, and
 * the download is delivered before the playback state and the player's data source are read.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Radio192025, opened from the start screen, binds AudioCacheService and loads its cache file; its
 * context-menu download with autoplay (group 11) of the server file plays the cached copy; when
 * the station stops it unbinds, and the service going saves the cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class StationCacheTest {
    /**
     * Package prefix added to the short action and extra names below, so
     * "AudioCache.broadcast.LOADED" is matched as the full action string.
     */
    private static final String X = "com.ralronex.narodnamuzika.";
    private static final String CACHE_FILE = "Radio192025_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsATrackAndPlaysTheCachedCopy() throws Exception {
        StationTestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StationServices services = new StationServices(Radio192025.class.getName());
        // From here the provider answers for every data source with a one-minute duration. That
        // includes the cached copy, whose path is known only once the download ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start screen's list is the first child of the content frame. The row clicked is
        // found by the station's position in the station_classes array, and the click records the
        // start intent that builds the station below.
        ListView stationList = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        int index = java.util.Arrays.asList(app.getResources().getStringArray(R.array.station_classes))
                .indexOf(Radio192025.class.getName());
        stationList.performItemClick(null, index, index);
        ActivityController<Radio192025> controller = Robolectric.buildActivity(Radio192025.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Delivers what the station started, including the cache load, so the LOADED broadcast
        // exists before it is asserted.
        services.run();
        assertEquals(CACHE_FILE, last("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));

        // the handler of context-menu group 11 (download and play) for track 1, the server file
        String uri = "http://localhost:" + StationTestSupport.PORT + "/files/track1.mp3";
        // Item id 1 picks the track that the uri above names; a true return means the station
        // handled group 11.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(11);
        assertTrue(controller.get().onContextItemSelected(item));
        // Runs the download and the playback it triggers. The current item keeps the server uri,
        // while the shadow player must have been given the downloaded local path.
        services.run();
        String copy = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertTrue(new File(copy).length() > 0);
        assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
        assertEquals(uri, services.audio.getCurrentItem().uri);
        MediaPlayer player = ReflectionHelpers.getField(services.audio, "player");
        assertEquals(DataSource.toDataSource(copy), shadowOf(player).getDataSource());

        // Stopping the station must unbind its cacheConnection. The service's onDestroy is then
        // called directly, and run() delivers whatever that started, so the SAVED broadcast and
        // the file exist when checked.
        controller.stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(
                ReflectionHelpers.getField(controller.get(), "cacheConnection")));
        services.cache.onDestroy();
        services.run();
        assertEquals(CACHE_FILE, last("AudioCacheSaver.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(new File(app.getFilesDir(), CACHE_FILE).exists());
    }

    /**
     * Walks the recorded broadcasts from the newest back, so a repeated action yields its latest
     * intent; no match fails the test.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(X + action)) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }
}
