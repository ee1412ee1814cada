package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a playlist track the ringtone, notification or alarm sound. A station starts it with the
 * item, the playlist folder and the RingtoneManager type (see its setTrackAsSound). The track's
 * audio, a bundled asset under the folder or the downloaded copy in the audio cache, is copied to
 * the shared folder for its type, added to the media store as that kind of sound and made the
 * default for the type. The outcome is broadcast as RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.ralronex.narodnamuzika.SetRingtoneService.";

    // The cache is asked for the path of a downloaded copy; it is bound as soon as the service starts.
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * Written by the connection callbacks on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile AudioCacheService cache;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // With any other binder, cache stays null, but the latch still opens so openAudio does
            // not sit out its wait.
            if (service instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
            }
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays open, so a lookup after this fails at once instead of waiting.
            cache = null;
        }
    };

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound before any intent is handled, so the connection has usually come by the time
        // openAudio needs it.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (!cacheBound) {
            // With no binding, onServiceConnected never comes; opening the latch here keeps
            // openAudio from waiting 5 seconds for nothing.
            cacheConnected.countDown();
        }
    }

    @Override
    public void onDestroy() {
        // Only a binding that succeeded is undone; unbindService throws for a connection that was
        // never bound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any failure, a runtime one such as an unknown type included, ends as the ERROR
        // broadcast.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            done = true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limited to this package, so only the app's own receivers hear the result.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A missing item fails like a stream: neither has a file to copy.
        if (item == null || item.kind.isStream()) {
            throw new IOException("A live stream has no file to save");
        }
        // The public sound folders are on external storage, which must be mounted for writing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        // Only the three single types have a folder; a combined type such as TYPE_ALL is refused.
        String dirType = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (dirType == null) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // An existing folder is used as it is; otherwise it is made along with its parents.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // A URI with no last segment gets the name "track". A file of the same name in the folder
        // is overwritten.
        File file = new File(dir, name != null && name.length() > 0 ? name : "track");
        // copy closes the stream that openAudio returns, also when writing fails.
        copy(openAudio(item, folder), file);

        // The extension comes from the saved file's name: "song.mp3" gives "mp3", and so
        // "audio/mpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three sound flags is true, the one matching type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // An earlier entry for the same file is replaced.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Matched by path; when no row matches, nothing is deleted and the insert goes ahead.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri sound = resolver.insert(table, values);
        // insert gives null when the provider refuses the row.
        if (sound == null) {
            throw new IOException("The media store did not take " + file);
        }
        // RingtoneManager ignores a sound whose type it can't read, so the result is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("Not taken as the default sound: " + sound);
        }
    }

    /** A bundled asset is opened under the playlist folder; a file from a server must be in the cache. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // With folder "songs" and uri "a.mp3", the asset "songs/a.mp3" opens; with no folder,
            // the uri alone is the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        try {
            // Waits at most 5 seconds for the connection; on a timeout, cache is still null and
            // the check below fails.
            cacheConnected.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the worker thread to see, and the lookup still
            // goes on.
            Thread.currentThread().interrupt();
        }
        // Read once, so a disconnect between the check and the use cannot leave a null.
        AudioCacheService c = cache;
        if (c == null || !c.isCached(item.uri)) {
            throw new FileNotFoundException("Not in the audio cache: " + item.uri);
        }
        return new FileInputStream(c.getPath(item.uri));
    }

    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read gives -1 at the end; with a non-empty buffer it never gives 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // in is closed even when the output file cannot be opened.
            in.close();
        }
    }
}
