/*
 * The tests run the three info tasks against the local StreamServer and against byte arrays built
 * here. await() idles the main looper until a task's callback fills an AtomicReference.
 * readsTheStatusPage keeps one stream listener connected while the status is read, then covers a
 * busy page, a 404 and a closed port through StreamInfoTask's error codes. readsTags builds
 * ID3v2.4 and ID3v1 tags by hand and wraps them in a padded file as an asset descriptor. It checks
 * the fields AssetInfoTask returns, and that RemoteInfoTask gives nothing for a text file.
 */
package com.ralronex.narodnamuzika;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.ralronex.narodnamuzika.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicReference;

/** StreamInfoTask's reading of a status page, and the tag reading of AssetInfoTask and RemoteInfoTask. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private static final String SERVER = "http://localhost:" + StationTestSupport.PORT + "/";

    @Test
    public void readsTheStatusPage() throws Exception {
        StreamServer server = StreamServer.start(StationTestSupport.PORT);
        // Skips songs until the title holds a comma, so the song field must survive inside the
        // comma-separated status line.
        while (!server.currentSong().contains(",")) {
            server.nextSong();
        }
        // Reading one 417-byte frame makes the server count this listener, which stays connected
        // while the status is read. Current and unique counts are 1, but the peak may be higher
        // from earlier connections, hence the pattern.
        HttpURLConnection listener = (HttpURLConnection) new URL(SERVER + "radio192025").openConnection();
        InputStream stream = listener.getInputStream();
        stream.read(new byte[417]);
        // The server answers a status line only at /7.html, so from this stream address the task
        // must reach that page.
        String status = status(SERVER + ";stream.mp3");
        listener.disconnect();
        assertTrue(status, status.matches("1 1 [1-9][0-9]* 32 1 128 " + Pattern.quote(server.currentSong()) + " error=null"));

        // A page without the status line, an HTTP error, no server at all.
        assertTrue(status(SERVER + "bad/radio").endsWith("error=-1 <html><body>Server busy</body></html>"));
        assertTrue(status(SERVER + "missing/radio").endsWith("error=-3 <html><body><h1>404 Not Found</h1></body></html>"));
        // A socket opened on port 0 and closed leaves a port that was free, so connecting there is
        // refused and yields code -2.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        assertTrue(status("http://localhost:" + socket.getLocalPort() + "/").contains("error=-2 java.net.ConnectException"));
    }

    @Test
    public void readsTags() throws Exception {
        // One frame per text encoding byte: 3 is UTF-8, 1 UTF-16 with its byte-order mark, and 0
        // ISO-8859-1. TDRC holds a full date, of which only the year 2001 is expected.
        byte[] v24 = id3v24(frame("TIT2", 3, "Čaj šalaj".getBytes(UTF_8)), frame("TPE1", 1, "Šaban".getBytes(UTF_16)),
                frame("TALB", 0, "Najbolje".getBytes(ISO_8859_1)), frame("TDRC", 0, "2001-05-07".getBytes(ISO_8859_1)));
        assertTags("Čaj šalaj|Šaban|Najbolje|2001", readAsset(join(v24, new byte[500])));
        // An ID3v1 tag is the last 128 bytes, starting at 500 here. The title follows "TAG" at
        // 503, the artist is at 533 (offset 33), the album at 563 stays zero, and the year is at
        // 593 (offset 93).
        byte[] v1 = new byte[628];
        System.arraycopy("TAGKolo".getBytes(ISO_8859_1), 0, v1, 500, 7);
        System.arraycopy("Orkestar".getBytes(ISO_8859_1), 0, v1, 533, 8);
        System.arraycopy("1999".getBytes(ISO_8859_1), 0, v1, 593, 4);
        assertTags("Kolo|Orkestar||1999", readAsset(v1));
        // All-zero bytes carry neither tag, and the first 30 bytes of the v2.4 tag cut it short;
        // both must yield no TrackInfo.
        assertNull(readAsset(new byte[628]));
        assertNull(readAsset(Arrays.copyOf(v24, 30)));

        AtomicReference<Object> remote = new AtomicReference<Object>();
        StreamServer.start(StationTestSupport.PORT);
        // The server sends 404 for a /files/ path not ending in .mp3. The callback turns a null
        // result into "none" so await can tell it from no callback yet.
        new RemoteInfoTask(info -> remote.set(info == null ? "none" : info)).execute(SERVER + "files/none.txt");
        assertEquals("none", await(remote));
    }

    /** The result (or the error before it) of StreamInfoTask, in one line. */
    private static String status(String streamUrl) throws Exception {
        AtomicReference<Object> line = new AtomicReference<Object>();
        // Only onResult fills the line; the array lets the anonymous listener keep the latest
        // onError text, which is appended to that line.
        String[] error = {"error=null"};
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            public void onResult(TrackResult r) {
                line.set(r == TrackResult.empty() ? "empty " + error[0] : r.currentListeners + " " + r.status + " " + r.peakListeners + " "
                        + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getSongTitle() + " " + error[0]);
            }

            public void onError(String html, int code) {
                error[0] = "error=" + code + " " + html;
            }
        }).execute(streamUrl);
        return (String) await(line);
    }

    /** What AssetInfoTask reads of these bytes, kept in a file between others as in an APK. */
    private static TrackInfo readAsset(byte[] bytes) throws Exception {
        // The bytes sit at offset 100 of a temporary file with 100 padding bytes on each side, and
        // the descriptor covers only them. The task must therefore honour the start offset and
        // length.
        File file = File.createTempFile("asset", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(join(new byte[100], bytes, new byte[100]));
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, bytes.length);
        AtomicReference<Object> result = new AtomicReference<Object>();
        new AssetInfoTask(info -> result.set(info == null ? "none" : info)).execute(afd);
        Object info = await(result);
        return info instanceof TrackInfo ? (TrackInfo) info : null;
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper so results posted
     * there are delivered; gives null if nothing arrived.
     */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result.get();
    }

    /**
     * A null field would print as "null", so the empty album expected for the v1 tag means the
     * task returns an empty string there.
     */
    private static void assertTags(String expected, TrackInfo info) {
        assertEquals(expected, info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
    }

    /**
     * Builds a v2.4 frame: a 4-byte id, then a synchsafe size (four 7-bit bytes) counting the
     * encoding byte plus the text, two flag bytes, and the encoding byte. For example, "Najbolje"
     * is 8 bytes, so size 9 is written as 0,0,0,9.
     */
    private static byte[] frame(String id, int encoding, byte[] text) {
        int size = text.length + 1;
        byte[] header = {0, 0, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F), 0, 0, (byte) encoding};
        System.arraycopy(id.getBytes(ISO_8859_1), 0, header, 0, 4);
        return join(header, text);
    }

    /**
     * Twenty zero bytes of padding follow the frames. The synchsafe header size counts frames and
     * padding but not the 10-byte header, which gives version 4.0 and no flags.
     */
    private static byte[] id3v24(byte[]... frames) {
        byte[] body = join(join(frames), new byte[20]);
        int size = body.length;
        return join(new byte[] {'I', 'D', '3', 4, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)}, body);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
