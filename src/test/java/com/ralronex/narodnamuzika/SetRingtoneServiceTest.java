/*
 * Builds the intent a station sends, runs SetRingtoneService through Robolectric's service
 * controller and waits for the first broadcast whose action starts with the service's prefix.
 * setUp marks external storage mounted and installs MediaStoreStandIn under the media store
 * authority for each test, so a test can count the rows the service inserted and whether a
 * ringtone was set.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService driven by the intent a station's setTrackAsSound sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's actions and extras share this prefix, and run picks its answer by it.
     */
    static final String PREFIX = "com.ralronex.narodnamuzika.SetRingtoneService.";
    static MediaStoreStandIn media;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** The service's own checks: a live stream, or storage gone since the station looked, end in ERROR. */
    @Test
    public void refusesWhatItCannotSave() throws Exception {
        AudioItem stream = new AudioItem("http://localhost/live", "Live", "", AudioItem.Kind.STREAM);
        AudioItem asset = new AudioItem("track2.mp3", "Track 2", "", AudioItem.Kind.ASSET);
        // A stream item ends in ERROR even with storage mounted.
        assertEquals(PREFIX + "ERROR", run(intent(stream)).getAction());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(PREFIX + "ERROR", run(intent(asset)).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(0, media.rows.size());
    }

    private Intent intent(AudioItem item) {
        return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio192025").putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    }

    /** Runs the service on the intent as Android would and returns the broadcast it answers with. */
    static Intent run(Intent intent) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull("not in the manifest", app.getPackageManager().resolveService(intent, 0));
        // Broadcasts sent before the start are counted so that only later ones are examined.
        int sent = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper before each look,
        // so the answer is found whether it comes at once or later.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            for (Intent b : broadcasts.subList(sent, broadcasts.size())) {
                if (b.getAction().startsWith(PREFIX)) {
                    return b;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no answer from SetRingtoneService");
    }

    /** Stands in for the system's media store: keeps the rows it is given and knows their types. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows keep insert order and row n gets id n, so the first insert returns an id of 1.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Only ids from 1 to the row count have a type, the MIME type stored in that row; any
            // other id gives null.
            int id = (int) ContentUris.parseId(uri);
            return id > 0 && id <= rows.size() ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
