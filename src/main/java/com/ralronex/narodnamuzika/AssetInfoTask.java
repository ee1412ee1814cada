/*
 * Reads the tags of one bundled audio file on a background task and hands the result, or null when
 * reading fails, to the listener on completion.
 */
package com.ralronex.narodnamuzika;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled audio file, opened by the station with AssetManager.openFd. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is read, and the finally block closes its stream even when
            // readTags throws.
            InputStream in = files[0].createInputStream();
            try {
                return readTags(in, files[0].getLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
