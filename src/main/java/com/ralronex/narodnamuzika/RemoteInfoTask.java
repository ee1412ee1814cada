package com.ralronex.narodnamuzika;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of an audio file on a web server: its ID3v2 tag at the start, else its ID3v1 tag at the end. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status but 200, including a 206 partial response, counts as no tags and
                // gives null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The content length is -1 when the server sends none, and readTags then does not
                // look for an ID3v1 tag.
                return readTags(connection.getInputStream(), connection.getContentLength());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the UI thread; trackInfo is null after any failure.
        listener.onTrackInfo(trackInfo);
    }
}
