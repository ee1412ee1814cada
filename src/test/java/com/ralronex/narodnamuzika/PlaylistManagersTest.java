/*
 * Finds every service in the manifest whose name ends in _PlaylistManager and runs one test for
 * each station prefix it yields. Each run builds the service, hands a fresh Playlist to its static
 * setter, and then calls onHandleIntent directly with an EXPAND intent that saves afterwards and
 * with a LOAD intent. It checks that the three broadcasts arrive in order. It then sends CANCEL
 * through onStartCommand, repeats the EXPAND, and expects exactly one more broadcast: an ERROR
 * carrying the cancelled-expanding status. Both checks read the application's recorded broadcast
 * list, which keeps growing, so the second check has to skip the entries from the first pass.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every PlaylistManager the manifest registers, those of the absent stations too, expands a
 * playlist from arrays and saves it, then loads it back, each by its own intents; an EXPAND
 * after a CANCEL ends in one cancelled error.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    @Parameters(name = "{0}")
    public static List<Object[]> managers() throws Exception {
        List<Object[]> managers = new ArrayList<Object[]>();
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            String name = ((Element) services.item(i)).getAttribute("android:name");
            if (name.endsWith("_PlaylistManager")) {
                // substring(1, ...) drops the first character, which assumes the name is written
                // relative to the package with a leading dot: ".Radio192025_PlaylistManager"
                // becomes the parameter "Radio192025".
                managers.add(new Object[] {name.substring(1, name.length() - "_PlaylistManager".length())});
            }
        }
        return managers;
    }

    private final String station;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String station) {
        this.station = station;
    }

    @Test
    public void expandsSavesAndLoadsByIntent() throws Exception {
        // The prefix must name a class in this package, because the full name is rebuilt here from
        // the package and the _PlaylistManager suffix.
        Class<?> type = Class.forName("com.ralronex.narodnamuzika." + station + "_PlaylistManager");
        Service manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
        // Calling onHandleIntent by reflection runs each intent to completion on the test thread,
        // so the LOAD below always sees the file that the EXPAND just saved.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        // setAccessible is needed because the method may be declared protected in the manager.
        handle.setAccessible(true);
        for (Method m : type.getDeclaredMethods()) {
            // The playlist that EXPAND fills is handed to the manager before it starts.
            if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class) {
                m.setAccessible(true);
                m.invoke(null, new Playlist.PlaylistExpander(app).build());
            }
        }
        String action = "com.ralronex.narodnamuzika." + station + ".PlaylistManager.action.";
        String extra = "com.ralronex.narodnamuzika.PlaylistManager.extra.";
        // Every station's manager gets the Radio192025 arrays, so this checks that a manager can
        // expand from any station's arrays; only the file name differs per station.
        Intent expand = new Intent(action + "EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio192025_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio192025_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio192025_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio192025_track_types)
                .putExtra(extra + "FILENAME", station + "_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING set to true, this one intent should produce both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        handle.invoke(manager, expand);
        // A MAX_AGE_MILLISECS of 60000 accepts a file up to one minute old, and the file written
        // just above is far younger than that.
        handle.invoke(manager, new Intent(action + "LOAD")
                .putExtra(extra + "FILENAME", station + "_playlist.json")
                .putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
        // Idling the main looper delivers anything the manager posted to it before the recorded
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Removing the station-specific prefix leaves only the suffix, for example
            // PLAYLIST_EXPANDED.
            sent.add(broadcast.getAction().replace("com.ralronex.narodnamuzika." + station + ".PlaylistManager.broadcast.", ""));
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent);

        // An EXPAND after a CANCEL is reported once, as cancelled.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
        // The EXPAND is invoked directly again, so it sees whatever cancel state the
        // onStartCommand call above left in the manager.
        handle.invoke(manager, expand);
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded list still holds the first pass's three broadcasts, so it is rebuilt in
        // full, this time with each broadcast's STATUS extra appended.
        sent.clear();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent.add(broadcast.getAction().replace("com.ralronex.narodnamuzika." + station + ".PlaylistManager.broadcast.", "")
                    + " " + broadcast.getStringExtra(extra + "STATUS"));
        }
        // subList(3, ...) skips the first pass; exactly one entry must follow, so a second ERROR
        // or a late PLAYLIST_EXPANDED would fail the test.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), sent.subList(3, sent.size()));
    }
}
