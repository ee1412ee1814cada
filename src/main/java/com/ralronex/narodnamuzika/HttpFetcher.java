package com.ralronex.narodnamuzika;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads: opens a checked connection and copies its body into a file. */
public final class HttpFetcher {

    /** A download is written beside its file under this suffix and renamed when complete. */
    public static final String TEMP_SUFFIX = ".tmp";

    public interface ProgressCallback {
        /** Told the bytes downloaded so far, after each read; returns true to stop the download. */
        boolean onProgress(long bytesPosted);

        /** Told how many bytes the last read brought. */
        void onBytesRead(long bytesReadDelta);
    }

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection and waits for the reply. Any answer other than 2xx, or no answer,
     * throws. acceptHeader and userAgent may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        // Sends the request and waits for the status line; no answer throws an IOException here.
        int code = conn.getResponseCode();
        // Any code outside 200 to 299 fails, including a 3xx the connection did not follow.
        if (code < 200 || code > 299) {
            String message = conn.getResponseMessage();
            // Disconnected before throwing, as the caller never receives this connection to close.
            conn.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + url);
        }
        return conn;
    }

    /** True when the reply's content type (without parameters) is one of the given types. */
    public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String type = conn.getContentType();
        // A reply with no content type is never unacceptable.
        if (type == null)
            return false;
        // "Text/HTML; charset=UTF-8" becomes "text/html". Locale.US keeps case folding the same in
        // every locale.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String t : types)
            if (type.equals(t.toLowerCase(Locale.US)))
                return true;
        return false;
    }

    /**
     * Copies the reply into dest through dest + TEMP_SUFFIX. When the callback stops it, or on an
     * error, the partial file is deleted and dest is left untouched.
     */
    public static void downloadToFile(HttpURLConnection conn, File dest, ProgressCallback callback) throws IOException {
        // The temp file sits beside dest, so the rename stays within one directory.
        File temp = new File(dest.getPath() + TEMP_SUFFIX);
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (callback != null) {
                    callback.onBytesRead(n);
                    // Stopping returns normally with complete still false, so finally deletes the
                    // partial file and dest stays as it was.
                    if (callback.onProgress(total))
                        return;
                }
            }
            // Closed before the rename so every byte is written; nulled so finally does not close
            // it twice.
            out.close();
            out = null;
            // An existing dest is deleted first, as renameTo may not replace it. Either failure
            // throws, and finally removes the temp file.
            if (dest.exists() && !dest.delete() || !temp.renameTo(dest))
                throw new IOException("Cannot write " + dest);
            complete = true;
        } finally {
            if (out != null)
                try { out.close(); } catch (IOException e) { /* the download failed already */ }
            if (in != null)
                try { in.close(); } catch (IOException e) { /* nothing more to read */ }
            // The connection is released whether the copy finished, stopped or failed.
            conn.disconnect();
            if (!complete)
                temp.delete();
        }
    }
}
