package com.ralronex.narodnamuzika.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the stations' stream servers (Shoutcast servers on the web, which can't be had
 * here). Plain Java, on localhost:
 * - GET /7.html (or 7.html in any folder): the classic Shoutcast status line, "current listeners,
 *   stream status, peak listeners, max listeners, unique listeners, bitrate, song", from its own
 *   state; the song moves on every SONG_SECONDS or at nextSong(). /bad/7.html is a page with no
 *   status line, 7.html in any other folder is not found (404).
 * - GET /files/NAME.mp3: an MP3 file made in memory, an ID3v2.3 tag (title NAME, artist, album,
 *   year) and a few silent MPEG frames.
 * - GET on any other path (a station's stream, e.g. /radio192025): an endless audio/mpeg body of
 *   silent 128 kbit/s frames at their playing rate, with ICY headers; the client counts as a
 *   listener while it stays connected.
 * Start it with start(port), or run main with the port (default 8765) as argument.
 */
public final class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    public static final int SONG_SECONDS = 180;
    static final String[] SONGS = {"Ajde Jano, kolo da igramo", "Zapevala sojka ptica", "Oj, Moravo", "Ciganka sam mala, Cigančica"};

    /** One MPEG-1 layer III frame, 128 kbit/s at 44.1 kHz, of silence: 417 bytes, 26 ms of sound. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private static final Map<Integer, StreamServer> running = new HashMap<Integer, StreamServer>();

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    /** Connections now streaming, counted by client address. */
    private final Map<InetAddress, Integer> listeners = new HashMap<InetAddress, Integer>();
    private int peakListeners;
    private int skippedSongs;

    private StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "StreamServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The server on this port, started now unless this process runs it already. */
    public static synchronized StreamServer start(int port) throws IOException {
        StreamServer server = running.get(port);
        if (server == null) {
            server = new StreamServer(port);
            running.put(port, server);
        }
        return server;
    }

    public void stop() {
        synchronized (StreamServer.class) {
            running.values().remove(this);
        }
        server.stop(0);
    }

    /** Moves on to the next song at once. */
    public synchronized void nextSong() {
        skippedSongs++;
    }

    public synchronized String currentSong() {
        long played = (System.currentTimeMillis() - startMillis) / 1000 / SONG_SECONDS;
        return SONGS[(int) ((played + skippedSongs) % SONGS.length)];
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            send(exchange, 200, "text/html; charset=UTF-8", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/bad/7.html")) {
            send(exchange, 200, "text/html", "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/7.html") || path.startsWith("/files/") && !path.endsWith(".mp3")) {
            send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            send(exchange, 200, "audio/mpeg", file(path.substring(7, path.length() - 4).replace('_', ' ')));
        } else {
            stream(exchange, path);
        }
    }

    private synchronized String status() {
        int current = 0;
        for (int count : listeners.values()) {
            current += count;
        }
        String song = currentSong().replace("&", "&amp;").replace("<", "&lt;");
        // Stream status is always 1 here; a Shoutcast server reports 0 while no source is
        // connected.
        return current + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + song;
    }

    private void stream(HttpExchange exchange, String path) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            Integer count = listeners.get(address);
            listeners.put(address, count == null ? 1 : count + 1);
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            peakListeners = Math.max(peakListeners, current);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", path.substring(1));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Answers with an HTTP status line and ignores a client's Icy-MetaData request, so
            // titles never come inside the stream; a Shoutcast v1 server answers ICY 200 OK and
            // interleaves titles when asked.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                int count = listeners.get(address) - 1;
                if (count == 0) {
                    listeners.remove(address);
                } else {
                    listeners.put(address, count);
                }
            }
        }
    }

    /** An ID3v2.3 tag with title, artist, album and year, then ten frames of silence. */
    static byte[] file(String title) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", "Stand-in Orchestra"}, {"TALB", "Stand-in Songs"}, {"TYER", "1975"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            int size = text.length + 1;
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 10; i++) {
            file.write(FRAME, 0, FRAME.length);
        }
        return file.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("StreamServer on http://localhost:" + port + "/ (Ctrl-C stops it)");
        Object forever = new Object();
        synchronized (forever) {
            try {
                forever.wait();
            } catch (InterruptedException e) {
                // ends
            }
        }
    }
}
