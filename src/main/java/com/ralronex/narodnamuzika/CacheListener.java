package com.ralronex.narodnamuzika;

/**
 * The audio cache as its users see it: items by URI, their state, and the paths of their copies.
 * AudioCacheMap holds it, AudioCacheService passes it on to the stations.
 */
public interface CacheListener {

    /** Told of each change of an item's state. */
    interface Listener {
        /**
         * Called with the item's URI and its new state.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setListener(Listener l);

    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    /**
     * Sets both in one call, rather than through setProgress and setStatus.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filepath);

    /**
     * This is the flag that isCached reads: set true only once the whole copy is in place.
     */
    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    /** True when the item's copy was downloaded whole. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    /** Where the copy is written while it downloads (HttpFetcher's ".tmp" beside the path). */
    String getTempPath(String uri);

    /** Named apart from Context.getCacheDir, which AudioCacheService also has. */
    String getCacheDirPath();

    /** A path in the cache folder for the URI's copy that no other item uses. */
    String allocatePath(String uri);
}
