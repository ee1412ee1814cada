package com.ralronex.narodnamuzika;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread, then tells whether all went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; a null callback deletes without a reply.
        if (callback != null)
            callback.onResult(success);
    }
}
