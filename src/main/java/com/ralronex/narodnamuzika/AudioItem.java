package com.ralronex.narodnamuzika;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from (uri), what it is called, and its kind, which
 * comes from the station's R.array.RadioN_track_types value ("stream", "file" or "asset").
 * Parcelable, so a station can keep it in its saved state and hand it to a service.
 */
public class AudioItem implements Parcelable {

    /** How a track is played: a live stream, a file on a server, or an asset bundled in the app. */
    public enum Kind {
        STREAM, FILE, ASSET;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Reads a track-types value; an unknown or missing value counts as a file. */
        public static Kind fromString(String value) {
            if (value != null) {
                for (Kind kind : values()) {
                    // Case and surrounding blanks are ignored: " Stream " gives STREAM.
                    if (kind.name().equalsIgnoreCase(value.trim())) {
                        return kind;
                    }
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this(uri, title, "", "", "", description, kind);
    }

    public AudioItem(String uri, String title, String artist, String album, String year, String description, Kind kind) {
        // Nulls become "" and a null kind becomes FILE, so equals, hashCode and the length checks
        // never meet null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.description = description != null ? description : "";
        this.kind = kind != null ? kind : Kind.FILE;
    }

    /** An item that stands for no track: empty uri and title. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Kind.FILE);
    }

    /** True when both are null, or both stand for the same track. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; null and a non-null item do not.
        return a == b || a != null && a.isSameAs(b);
    }

    /** Same uri, title and kind. */
    public boolean isSameAs(AudioItem other) {
        return other != null && kind == other.kind && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Bundled in the app's assets (opened relative to the playlist folder). */
    public boolean isLocalAsset() {
        return kind == Kind.ASSET;
    }

    /** A file on a web server that can be saved to the cache; streams and assets are not. */
    public boolean isDownloadable() {
        return kind == Kind.FILE && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Shared text names the uri of a live stream, so others can tune in. */
    public boolean showsUri() {
        return kind == Kind.STREAM && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && isSameAs((AudioItem) o);
    }

    @Override
    public int hashCode() {
        // Leaves out kind, which equals compares. Items that differ only in kind share a hash, and
        // equal items always hash alike.
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public String toString() {
        return title.length() > 0 ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // Read back with Kind.valueOf, so renaming a constant breaks items in saved state. The
        // field order must match createFromParcel.
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Kind.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
