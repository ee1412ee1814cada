/*
 * Three Robolectric tests select a sound entry in Radio192025's context menu and follow it into
 * SetRingtoneService, whose run and MediaStore provider class come from SetRingtoneServiceTest.
 * setUp registers that provider, mounts storage, wires StationServices plus a separately built
 * AudioCacheService for the bind, and sets up the station. Each test then sets the write-settings
 * app-op and storage grant it needs and calls select. It checks a toast, a dialog and permission
 * sequence, or the broadcast the service answers with. answer() also requires that the station's
 * SetRingtoneReceiver is among the receivers for that broadcast.
 */
package com.ralronex.narodnamuzika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A track becomes a sound through Radio192025's handler for context-menu groups 1 to 3 (1
 * ringtone, 2 notification, 3 alarm; the item id is the track: 0 stream, 1 server file, 2 asset).
 * The station's flags keep these entries out of its menu; each test turns on the one it selects.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRingtoneTest {
    private static final String PREFIX = SetRingtoneServiceTest.PREFIX;
    private static final String FILE_URI = "http://localhost:8765/files/track1.mp3";
    /**
     * Maps a group number to the station flag field name; index 0 holds an empty name because the
     * groups start at 1.
     */
    private static final String[] FLAGS = {"", "ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private AppOpsManager appOps;
    private Activity station;

    @Before
    public void setUp() throws Exception {
        // The provider is kept in SetRingtoneServiceTest's static field, where its rows are read
        // back, and it must be registered under the MediaStore authority before the service
        // inserts sounds.
        SetRingtoneServiceTest.media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        appOps = app.getSystemService(AppOpsManager.class);
        StationServices services = new StationServices(Radio192025.class.getName());
        // Registered after the StationServices constructor has mapped its own cache for the same
        // intent; the tests seed downloads through this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        station = Robolectric.buildActivity(Radio192025.class).setup().get();
        // Delivers the station's start and bind intents, leaving the started-service queue empty
        // before any menu item is selected.
        services.run();
    }

    /** With both grants, a cached download becomes the notification sound and the station hears so. */
    @Test
    public void setsCachedFileAsNotificationSound() throws Exception {
        // The write-settings grant comes through the app-op and storage through the runtime
        // permission, so the station can go straight to the service without asking.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A three-byte file recorded as the downloaded copy of the server uri; the final length
        // check of 3 shows that this cached file was copied, not a fresh fetch.
        File copy = new File(app.getFilesDir(), "cached-track1.mp3");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(new byte[]{1, 2, 3});
        }
        cache.setFilePath(FILE_URI, copy.getPath());
        cache.setDownloaded(FILE_URI, true);

        // Group 2 is the notification sound, item 1 the server file.
        select(2, 1);
        assertEquals(PREFIX + "RINGTONE_SET", answer().getAction());
        // The setting holds a content uri whose id locates a provider row (the test reads row id
        // minus 1). That row's DATA must be the copy's path in the public Notifications folder.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.mp3");
        assertEquals(saved.getPath(), SetRingtoneServiceTest.media.rows.get((int) ContentUris.parseId(sound) - 1)
                .getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(3, saved.length());
    }

    /** Without the grants the station asks for each in turn and then sets the bundled asset as alarm. */
    @Test
    public void asksForTheGrantsFirst() throws Exception {
        // With the app-op errored, choosing alarm (group 3) for the bundled asset (item 2) first
        // shows the write-settings request dialog.
        allowWriteSettings(false);
        select(3, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(station.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system write-settings screen for a result; idling the
        // main looper lets the click's work run first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(station).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The app-op is allowed before the result comes back, as on that screen. The station must
        // then request storage with request code 3, and the grant is answered under that code.
        allowWriteSettings(true);
        shadowOf(station).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(station).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        station.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(PREFIX + "RINGTONE_SET", answer().getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // The alarm file's length must equal the asset's available() size, showing the whole
        // bundled asset was copied.
        assertEquals(app.getAssets().open("Radio192025/track2.mp3").available(), new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.mp3").length());
    }

    /** A live stream and missing storage are refused by the station; a file not downloaded ends in ERROR. */
    @Test
    public void refusesWhatCannotBeSaved() throws Exception {
        // Item 0 is the live stream, refused by a toast naming the sound label. Unmounting storage
        // then refuses the server file the same way.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String label = station.getString(R.string.notification_sound);
        select(2, 0);
        assertEquals(station.getString(R.string.unable_to_set_live_stream, label), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals(station.getString(R.string.unable_to_set_no_external_storage, label), ShadowToast.getTextOfLatestToast());
        // startedRingtoneService drains the started-service queue up to a match, so this null also
        // means no service start is left over for the next select.
        assertNull(startedRingtoneService());

        // With storage back but nothing cached for the server file, the service answers ERROR and
        // no notification sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(2, 1);
        assertEquals(PREFIX + "ERROR", answer().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * The station's write-settings check is controlled through the app-op mode for this uid and
     * package; MODE_ERRORED acts as the refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Selects the context-menu entry of the group for the track, its flag turned on. */
    private void select(int group, int track) {
        ReflectionHelpers.setField(station, FLAGS[group], true);
        // A fake item is passed straight to onContextItemSelected: its id carries the track and
        // its group id the sound type, and it must report the item handled.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(station.onContextItemSelected(item));
    }

    /**
     * Takes started services off Robolectric's queue until a SetRingtoneService intent, dropping
     * any before it; an empty queue gives null.
     */
    private Intent startedRingtoneService() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the SetRingtoneService the station started; its answer must reach the station's receiver. */
    private Intent answer() throws Exception {
        // SetRingtoneServiceTest.run executes the service for this intent and returns its answer.
        // The receivers registered for that answer are then checked, and heard becomes true if any
        // of them is the station's SetRingtoneReceiver.
        Intent answer = SetRingtoneServiceTest.run(startedRingtoneService());
        boolean heard = false;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(answer)) {
            heard |= receiver instanceof Radio192025.SetRingtoneReceiver;
        }
        assertTrue("the station does not hear " + answer.getAction(), heard);
        return answer;
    }
}
