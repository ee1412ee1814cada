/*
 * Robolectric tests that drive AudioCacheService through the intents and calls the station uses.
 * They check the broadcasts, status sequences and files that result. A receiver registered in
 * setUp records every broadcast in heard and every STATUS_CHANGE status in states. await idles the
 * main looper, runs any services the code started, and polls until the wanted action shows up.
 * StationTestSupport's local server provides a track and an endless stream. A port with no
 * listener gives a server that is down.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.ralronex.narodnamuzika.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The audio cache as Radio192025 drives it: bind, open its file, DOWNLOAD, DELETE, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name that the services use.
     */
    private static final String X = "com.ralronex.narodnamuzika.";
    /**
     * The file name passed to openFile; the service's cache map is loaded from it when binding.
     */
    private static final String CACHE_FILE = "Radio192025_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Services the code started (startService is only recorded by Robolectric), one per class. */
    private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Every broadcast since the last clear. await searches all of it, not only the new ones.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Statuses in the order STATUS_CHANGE broadcasts them, so tests can check exact sequences.
     */
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;

    @Before
    public void setUp() {
        // The local server must be up before any download starts.
        StationTestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(X + "AudioCache.broadcast." + a);
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(X + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(X + "AudioCacheLoader.broadcast.ERROR");
        // An intent matches only if the filter lists all of its categories. Adding DEFAULT lets
        // broadcasts carrying it match, and broadcasts without a category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                // Only status broadcasts feed states; all broadcasts go to heard.
                if (intent.getAction().endsWith("STATUS_CHANGE"))
                    states.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }, filter);
    }

    /** Binds the service as the station's cacheConnection does and opens the station's file. */
    private AudioCacheService bindStation() throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Fails when the manifest does not declare the service, as a real bind would.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        cacheController = Robolectric.buildService(AudioCacheService.class, intent).create();
        // Reaches the service through its binder's serviceReference, the way a bound client does.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) cacheController.get().onBind(intent)).serviceReference.get();
        service.openFile(CACHE_FILE);
        // openFile loads the map in the background, so waiting for LOADED makes the map ready
        // before any test step.
        await(X + "AudioCache.broadcast.LOADED");
        return service;
    }

    private void send(String action, String uri) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        intent.putExtra(X + "extra.AUTOPLAY", true);
        // Delivers the intent straight to the bound service's onStartCommand with start id 1,
        // standing in for startService.
        cacheController.withIntent(intent).startCommand(0, 1);
    }

    /** Runs what was started and delivers broadcasts until the action is heard; returns it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent await(String action) throws Exception {
        // At most 500 rounds, each pausing 20 ms when nothing was started, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Posted work and broadcast delivery run on the main looper only when it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : heard)
                if (intent.getAction().equals(action))
                    return intent;
            // Robolectric only records startService calls, so each recorded intent is run here by
            // hand.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                assertNotNull("not in the manifest: " + next, app.getPackageManager().resolveService(next, 0));
                Class type = Class.forName(next.getComponent().getClassName());
                ServiceController controller = started.get(type);
                if (controller == null)
                    started.put(type, controller = Robolectric.buildService(type, next).create());
                // The round number is used as the start id.
                controller.withIntent(next).startCommand(0, i);
            } else {
                // Gives background download and loader threads time to work when nothing is
                // waiting to start.
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no " + action + " in " + heard);
    }

    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fetches the same URL directly, so the cached copy can be compared byte for byte.
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void stationDownloadsKeepsAndDeletesATrack() throws Exception {
        String uri = "http://localhost:" + StationTestSupport.PORT + "/files/track1.mp3";
        AudioCacheService service = bindStation();

        send("DOWNLOAD", uri);
        Intent downloaded = await(X + "AudioCache.broadcast.DOWNLOADED");
        // Checked after DOWNLOADED, but await searches everything heard, so this passes if any
        // progress was broadcast during the download.
        await(X + "FileDownloader.broadcast.PROGRESS");
        assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(X + "extra.AUTOPLAY", false));
        // Exactly these three statuses, once each, with no repeated status broadcasts.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File copy = new File(service.getPath(uri));
        assertEquals(copy.getPath(), downloaded.getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(fetch(uri), Files.readAllBytes(copy.toPath()));
        assertTrue(service.isCached(uri));

        // the service goes: the cache is saved, and the next run loads it and finds the copy
        cacheController.destroy();
        // destroy() starts the saver, and await runs it until the map is saved.
        await(X + "AudioCacheSaver.broadcast.SAVED");
        // Cleared so that the next await waits for the new LOADED instead of matching the old one.
        heard.clear();
        states.clear();
        service = bindStation();
        assertTrue(service.isCached(uri));
        send("DOWNLOAD", uri);
        // A cached uri is answered with the same copy path and no new download.
        assertEquals(copy.getPath(), await(X + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        // Only READY is broadcast, with no QUEUED or DOWNLOADING.
        assertEquals(List.of("READY"), states);

        send("DELETE", uri);
        await(X + "AudioCache.broadcast.DELETED");
        assertFalse(copy.exists());
        assertFalse(service.isCached(uri));
        // A deleted track goes back to READY, not NONE.
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void cancelStopsADownloadAndADownServerEndsInError() throws Exception {
        AudioCacheService service = bindStation();
        // a live stream never ends: only the cancel stops its download
        String stream = "http://localhost:" + StationTestSupport.PORT + "/radio192025";
        // Requested on the service directly rather than by intent, with both flags false.
        service.requestDownload(stream, false, false);
        await(X + "FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheState.DOWNLOADING, service.getStatus(stream));
        service.cancelDownload(stream);
        await(X + "FileDownloader.broadcast.CANCELLED");
        // The temp file is removed off the main thread, so this waits up to about two seconds for
        // it.
        for (int i = 0; i < 100 && new File(service.getTempPath(stream)).exists(); i++)
            Thread.sleep(20);
        assertFalse(new File(service.getTempPath(stream)).exists());
        assertEquals(CacheState.CANCELLED, service.getStatus(stream));
        // a cancel stops the downloader (stopSelf), so the next download gets a new one
        started.remove(FileDownloader.class).destroy();

        int port;
        // Port 0 picks a free port. Closing the socket leaves nothing listening there, so the
        // download cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String down = "http://localhost:" + port + "/files/track1.mp3";
        send("DOWNLOAD", down);
        Intent error = await(X + "AudioCache.broadcast.ERROR");
        assertEquals(down, error.getStringExtra(X + "extra.FILE"));
        assertNotNull(error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, service.getStatus(down));
        assertFalse(new File(service.getPath(down)).exists());
        // No DOWNLOADED broadcast at any point in the test, including for the cancelled stream.
        for (Intent intent : heard)
            assertFalse(intent.getAction().endsWith("DOWNLOADED"));

        // a download still queued is cancelled too
        String queued = "http://localhost:" + StationTestSupport.PORT + "/files/track1.mp3";
        service.requestDownload(queued, false, false);
        // Nothing has run the downloader yet, so the track is still QUEUED.
        assertEquals(CacheState.QUEUED, service.getStatus(queued));
        service.cancelDownload(queued);
        Intent cancel = null;
        // Drains the recorded starts without running them; the last one is the cancel sent to the
        // downloader.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            cancel = next;
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(queued, cancel.getStringExtra(X + "extra.FROM_URI"));
    }

    @Test
    public void cacheMapStatesAndItsFileRoundTrip() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        List<CacheState> told = new ArrayList<>();
        map.setListener((uri, status) -> told.add(status));
        map.setStatus("a", CacheState.QUEUED);
        // A repeated status is not reported again, so two QUEUED calls give a single notification.
        map.setStatus("a", CacheState.QUEUED);
        map.setProgressAndStatus("a", 5, CacheState.DOWNLOADING);
        assertEquals(List.of(CacheState.QUEUED, CacheState.DOWNLOADING), told);
        assertFalse(map.hasItem("b"));
        assertEquals(CacheState.NONE, map.getStatus("b"));
        // getItem for an unknown uri gives an item that is not stored, so changing it adds no
        // entry.
        map.getItem("b").downloaded = true;
        assertFalse(map.hasItem("b"));
        map.setFilePath("a", map.allocatePath("a"));
        // A path alone is not a cached copy; isCached also needs the downloaded flag.
        assertFalse(map.isCached("a"));
        map.setDownloaded("c", true);
        assertFalse("no copy without a path", map.isCached("c"));
        map.setFilePath("c", map.allocatePath("c"));
        assertTrue(map.isCached("c"));
        assertFalse(map.getPath("a").equals(map.getPath("c")));
        // allocatePath gives the same path again for a uri that already has one.
        assertEquals(map.getPath("a"), map.allocatePath("a"));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so the map is read from the start of what was written.
        parcel.setDataPosition(0);
        assertTrue(AudioCacheMap.CREATOR.createFromParcel(parcel).isCached("c"));
        parcel.recycle();

        // saver and loader: a running download comes back queued, a missing file as an empty map
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "t.dat").putExtra(X + "extra.AUDIO_CACHE", map);
        app.startService(save);
        await(X + "AudioCacheSaver.broadcast.SAVED");
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "t.dat"));
        AudioCacheMap loaded = await(X + "AudioCacheLoader.broadcast.LOADED").getParcelableExtra(X + "extra.AUDIO_CACHE");
        // A download that was running when the map was saved comes back QUEUED, and its progress
        // is kept.
        assertEquals(CacheState.QUEUED, loaded.getStatus("a"));
        assertEquals(5, loaded.getItem("a").progress);
        assertEquals(map.getPath("c"), loaded.getPath("c"));
        assertTrue(loaded.isCached("c"));
        heard.clear();
        // A missing file loads as an empty map and sends LOADED, not ERROR.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "none.dat"));
        loaded = await(X + "AudioCacheLoader.broadcast.LOADED").getParcelableExtra(X + "extra.AUDIO_CACHE");
        assertFalse(loaded.hasItem("a"));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.dat"))) {
            // A few bytes that the loader cannot read as a map.
            out.write(new byte[] {0, 0, 0, 9});
        }
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "bad.dat"));
        // The ERROR broadcast names the file that failed.
        assertEquals("bad.dat", await(X + "AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "extra.FILENAME"));
    }
}
