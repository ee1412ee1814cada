package com.ralronex.narodnamuzika;

/**
 * One entry of the audio cache, keyed by the track's URI: where its copy lives, whether that copy
 * is complete, the track's cache and play state, and the saved play position.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * One field holds both kinds of state: the copy's (NONE to ERROR) and playback's (PLAYING
         * to STOPPED).
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Empty strings, not null, until the cache sets them.
     */
    public String uri = "";
    public String path = "";
    /** True once the whole file is in the cache. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** A fresh item for a URI the cache does not hold; changing it changes no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
