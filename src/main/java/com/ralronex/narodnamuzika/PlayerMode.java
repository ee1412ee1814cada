package com.ralronex.narodnamuzika;

/**
 * How a station plays its tracks by default (the DEFAULT_PLAY_MODE preference, read through
 * PodcastPreferences.getDefaultPlayMode): straight from the stream, or from the download cache
 * that AudioCacheService keeps.
 */
public enum PlayerMode {
    /**
     * Plays from the network with no copy kept.
     */
    STREAM,
    DOWNLOAD
}
