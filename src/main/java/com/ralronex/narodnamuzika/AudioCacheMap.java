/*
 * Keeps the audio cache's entries keyed by URI and lets downloaders and players update them
 * through the CacheListener calls. Setters create an entry on first use through item(), while
 * getters answer an unknown URI with a fresh empty item and so never add one. Only a real change
 * of state reaches the listener; progress, path and the downloaded flag change silently. The same
 * five fields per entry are written to a file by writeTo and read back by readFrom, or carried
 * through a Parcel, and each reader takes them in its writer's order.
 */
package com.ralronex.narodnamuzika;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The audio cache's items by URI. It travels in intents to AudioCacheSaver and back from
 * AudioCacheLoader (Parcelable), and is written to the cache file with writeTo / readFrom.
 */
public class AudioCacheMap implements CacheListener, Parcelable {

    /** Shared empty map: holders replace it with a map of their own before writing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * readFrom rejects a file whose first int differs from this, so changing the layout of writeTo
     * needs a new number.
     */
    private static final int FILE_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the file or the parcel, so a map rebuilt from either has no listener until
     * setListener is called.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Setting the state an item already has returns early, so setting QUEUED twice gives the
     * listener one call.
     */
    private void changeState(CacheItem item, CacheItem.CacheState status) {
        if (item.state == status)
            return;
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(item.uri, status);
    }

    @Override
    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        item.progress = progress;
        changeState(item, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        changeState(item(uri), status);
    }

    @Override
    public void setFilePath(String uri, String filepath) {
        // Null is stored as empty, which isCached, getTempPath and allocatePath all read as no
        // path.
        item(uri).path = filepath != null ? filepath : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Both tests are needed: an entry marked downloaded but with an empty path does not count
        // as cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getTempPath(String uri) {
        String path = getPath(uri);
        // An empty path gives an empty temp path rather than the bare suffix.
        return path.length() > 0 ? path + HttpFetcher.TEMP_SUFFIX : "";
    }

    /** The app's own folder on external storage (see CacheSettings.isStorageAvailable). */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralronex.narodnamuzika/cache/audio").getAbsolutePath();
    }

    /** The URI's own path if it has one, else its file name behind the URI's hash, made unique. */
    @Override
    public String allocatePath(String uri) {
        String own = getPath(uri);
        if (own.length() > 0)
            return own;
        // Suppose the hash were 1a2b and the guessed name song.mp3: the first try is
        // 1a2b_song.mp3, and while another entry holds a path the loop tries 1_1a2b_song.mp3, then
        // 2_1a2b_song.mp3, until one is free.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        String path = new File(getCacheDirPath(), name).getAbsolutePath();
        for (int n = 1; isPathTaken(path); n++)
            path = new File(getCacheDirPath(), n + "_" + name).getAbsolutePath();
        // The path is not stored here; until setFilePath records it, another call can return the
        // same one.
        return path;
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }

    void writeTo(DataOutput out) throws IOException {
        // Layout: version, entry count, then per entry uri, path, downloaded, state name and
        // progress; writeUTF fails on a string over 65535 encoded bytes.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** A download that was running when the map was written is queued again. */
    static AudioCacheMap readFrom(DataInput in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        AudioCacheMap map = new AudioCacheMap();
        // A URI that repeats in the file merges into one entry whose later values win, because
        // item() reuses it.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown state name becomes an IOException, the same failure that a wrong
                // version gives.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING)
                item.state = CacheItem.CacheState.QUEUED;
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, without the version; createFromParcel below must read them
        // back in exactly this order.
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
