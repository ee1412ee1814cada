package com.ralronex.narodnamuzika;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server what it plays, from the classic Shoutcast status page 7.html beside
 * the stream ("http://host:8000/;stream.mp3" gives "http://host:8000/7.html"). Its body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title (which may hold commas itself).
 * The listener always gets onResult on the UI thread, with TrackResult.empty() when there was
 * no status; before it, onError says why, with the page text when one came.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackResult> {

    /** A page came but it holds no status line; the error carries its HTML. */
    public static final int ERROR_NO_STATUS = -1;
    /** No page came: the server could not be reached or broke off; the error carries the cause. */
    public static final int ERROR_NO_PAGE = -2;
    /** The server answered with an HTTP error; the error carries the page it sent. */
    public static final int ERROR_HTTP = -3;

    public interface ResultListener {
        void onResult(TrackResult trackResult);

        void onError(String html, int errorCode);
    }

    private final ResultListener listener;
    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        String html;
        try {
            // Resolved like a relative link: a stream URL ending in "/radio/" gives
            // ".../radio/7.html".
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, to a client that names no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // For 4xx and 5xx the body is in the error stream, which may be null; read then
                // gives "".
                html = read(code < 400 ? connection.getInputStream() : connection.getErrorStream(), connection.getContentType());
                if (code != HttpURLConnection.HTTP_OK) {
                    // Checked after reading, so that the error carries the page the server sent.
                    return fail(html, ERROR_HTTP);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed URL and a charset name that read does not know.
            return fail(e.toString(), ERROR_NO_PAGE);
        }
        TrackResult result = parse(html);
        return result != null ? result : fail(html, ERROR_NO_STATUS);
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // errorCode stays 0 unless fail ran on the worker thread; AsyncTask runs this after
        // doInBackground.
        if (errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        // Called after an error too, then with the empty result.
        listener.onResult(result);
    }

    private TrackResult fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        // Always the shared empty result, which callers recognise by identity.
        return TrackResult.empty();
    }

    /** The status in a 7.html page, or null when the page holds none. */
    static TrackResult parse(String html) {
        // Tags are stripped before splitting; limiting the split to 7 keeps commas in the last
        // field, so "12,1,40,100,9,128,A, B" gives the song "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-number among the first six fields means the page holds no status line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title may hold HTML entities such as &amp;, which are decoded here.
        String song = Html.fromHtml(fields[6]).toString().trim();
        return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
    }

    /** The page text in the charset its type names, or HTTP's default ISO-8859-1. */
    private static String read(InputStream in, String contentType) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        int at = contentType != null ? contentType.toLowerCase().indexOf("charset=") : -1;
        // "text/html; charset=UTF-8" gives "UTF-8": everything after "charset=" is used, with
        // quotes removed.
        return out.toString(at >= 0 ? contentType.substring(at + 8).replace("\"", "").trim() : "ISO-8859-1");
    }
}
