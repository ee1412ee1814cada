/*
 * Writes the cache map of each intent to a file in the app's files folder on the IntentService
 * worker thread, one intent at a time, and reports the outcome by broadcast. AtomicFile's
 * startWrite, finishWrite and failWrite keep the old file whole until the new one is complete.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app's file FILENAME, and answers with SAVED,
 * CANCELLED (the service was stopped before the file was written) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.ralronex.narodnamuzika.extra.AUDIO_CACHE");
        if (filename == null || filename.length() == 0 || map == null) {
            broadcast("ERROR", filename);
            return;
        }
        // Once onDestroy has set the flag, intents still waiting are answered CANCELLED without
        // touching the file.
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }
        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(out);
            map.writeTo(data);
            // Flushed before finishWrite commits the file, so no bytes are left behind in the
            // stream.
            data.flush();
            file.finishWrite(out);
            broadcast("SAVED", filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Null means startWrite itself failed, leaving nothing to roll back.
            if (out != null)
                file.failWrite(out);
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String what, String filename) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
