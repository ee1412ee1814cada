package com.ralronex.narodnamuzika;

/**
 * What a live stream's server says of it (StreamInfoTask): whether the stream is up, its
 * listeners, its bitrate and the song it plays. empty() stands for no answer; callers compare
 * with it by identity.
 */
public class TrackResult {

    /**
     * The only instance empty() returns; a parsed status of all zeros with no title is still a
     * different object.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream, 0 while it is off the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public TrackResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackResult empty() {
        // Always the same object, which the identity comparison relies on.
        return EMPTY;
    }

    /** The song the server plays now; empty when it names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
