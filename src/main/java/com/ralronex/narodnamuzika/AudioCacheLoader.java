package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME and answers with LOADED (FILENAME, and the map in
 * AUDIO_CACHE; a file not yet written gives an empty map), CANCELLED (the service was stopped
 * while reading) or ERROR (unreadable file), each with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");
        // A missing or empty name gets ERROR, carrying that name, which may be null.
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, null);
            return;
        }
        AudioCacheMap map;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new AtomicFile(new File(getFilesDir(), filename)).openRead());
            map = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, null);
            return;
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException e) { /* read already */ }
        }
        // Checked only after the read, so a stop during the read still reads the whole file but
        // answers CANCELLED.
        if (cancelled)
            broadcast("CANCELLED", filename, null);
        else
            broadcast("LOADED", filename, map);
    }

    private void broadcast(String what, String filename, AudioCacheMap map) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);
        if (map != null)
            intent.putExtra("com.ralronex.narodnamuzika.extra.AUDIO_CACHE", map);
        sendBroadcast(intent);
    }
}
