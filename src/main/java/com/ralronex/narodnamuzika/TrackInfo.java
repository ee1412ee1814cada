package com.ralronex.narodnamuzika;

/** The tags of an audio file (AssetInfoTask, RemoteInfoTask); a tag the file lacks is empty. */
public class TrackInfo {

    /**
     * readTags gives an empty string, never null, for a tag the file lacks.
     */
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
