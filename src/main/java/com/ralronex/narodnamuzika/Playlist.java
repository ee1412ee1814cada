/*
 * Holds a station's tracks as a read-only list with a current index, and moves that index for
 * next, previous, repeat and shuffle. PlaylistExpander turns the station's string arrays into
 * AudioItems, putting basePath in front of relative non-asset files. Its build() then copies those
 * items and settings into a new Playlist. PlaylistLoader writes a Playlist, with its settings,
 * current index and save time, to a private JSON file and reads it back into a new Playlist.
 * Expander and loader each keep a volatile state that another thread may set to CANCELLED. Their
 * loops check it on every step, and a cancelled run never reaches FINISHED.
 */
package com.ralronex.narodnamuzika;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks with a current position and the repeat and shuffle modes that decide where
 * playback goes next. Built from the station's arrays by PlaylistExpander, kept in a file by
 * PlaylistLoader.
 */
public class Playlist {

    /**
     * OFF stops after the last track, ONE_TRACK repeats the current track when it ends, and
     * ALL_TRACKS wraps to the first; advance applies these.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why playback moves on: the user asked (next), or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the tracks came from: the station's own arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all lists and created lazily in prepare(). advance calls prepare() before drawing,
     * so it is never null when used.
     */
    private static Random random;

    /** Identifies the list: the path its station gave, e.g. "Radio192025/radio_playlist_...". */
    public String id = "";
    public String name = "";
    /** Asset folder that bundled tracks are opened from: the directory part of the id. */
    public String folder = "";
    /**
     * Metadata taken from the expander and kept through save and load.
     */
    public String basePath = "", format = "", genre = "", artist = "", className = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written to or read from the saved file, so a loaded list starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed when the list is built; only currentIndex changes afterwards.
     */
    private final List<AudioItem> items;
    private int currentIndex;

    public Playlist(List<AudioItem> items) {
        // The copy keeps later changes to the caller's list out of this one, and the wrapper keeps
        // it read-only.
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        // -1 marks an empty list, and every index method treats it as outside the list.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Sets up what all lists share (the shuffle's random source) before lists are compared or moved. */
    public static synchronized void prepare() {
        // synchronized so that two threads cannot each create their own Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A list with a live stream or a file on a server can change there, so it can go stale and is
     * refreshed (expanded, saved and loaded) through the station's PlaylistManager; a list of
     * bundled assets only is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            // A file with no matching entry in a shorter types array gets fromString(null).
            AudioItem.Kind kind = AudioItem.Kind.fromString(i < types.length ? types[i] : null);
            // && binds tighter than ||. Any stream kind counts, and a file containing "://" counts
            // unless its kind is ASSET. Example: such a file marked ASSET does not make the list
            // expandable, but the same file under another non-stream kind does.
            if (kind.isStream() || kind != AudioItem.Kind.ASSET && files[i].contains("://")) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** A track there with somewhere to play from. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && items.get(index).uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // An empty list keeps -1, since no index is valid there.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When the same uri appears twice, the first index wins. A null argument gives -1,
            // because equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Both lists stand for the same station list (same id), whatever object holds it. */
    public boolean matches(Playlist other) {
        // Two lists built separately from the same station arrays match, because only the ids are
        // compared.
        return other != null && id.equals(other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. At a track's end, repeat
     * one stays on it, and the last track goes back to the first only under repeat all; a manual
     * advance always moves on and wraps. Shuffle picks another track at random.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        // An empty list has nothing to play, and the index stays -1.
        if (count == 0) {
            return false;
        }
        // Only a track that ended repeats under ONE_TRACK; a manual next goes on to the rules
        // below.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Shuffle ignores the repeat mode and never ends the list. With a single track it falls
        // through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            prepare();
            // nextInt(count - 1) gives 0 to count-2, and values at or above the current index move
            // up by one. So the current track is never picked and every other track is equally
            // likely. Example: count 5, current 2: 0 and 1 stay, 2 becomes 3, 3 becomes 4.
            int next = random.nextInt(count - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        // At the last track a manual next wraps to 0, but an ended track wraps only under
        // ALL_TRACKS. Example: 3 tracks, index 2, repeat OFF. TRACK_ENDED returns false and leaves
        // the index at 2, while MANUAL moves to 0.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves back one track; the first goes round to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Example: with 4 tracks, index 0 goes to 3 and index 2 goes to 1. Shuffle and repeat
            // play no part here.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** The track at index is the list's current one. */
    public boolean isCurrent(int index) {
        // False for an empty list, whose currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Builds a playlist from the station's arrays, one track a cancelled run stops at. */
    public static class PlaylistExpander {
        /**
         * path becomes the built Playlist's id, and the part before its last slash becomes the
         * folder.
         */
        public String path = "", name = "", className = "";
        public String basePath = "", format = "", genre = "", artist = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by expand and copied by build(). Later expand calls add to the same items, and so
         * to every later build.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may be called from another thread while expand runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The list is named after the station's title. */
        public PlaylistExpander(Context context) {
            // Without an Activity, or an Activity with no title, the name stays empty.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                name = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file; a missing title, description or type is empty (a file). A
         * relative file that is not an asset is taken from basePath.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // The cancel check runs once per file, so a cancelled run stops after the current
            // track; the tracks already added stay in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Kind kind = AudioItem.Kind.fromString(at(trackTypes, i));
                String uri = files[i];
                // Asset files and files with a scheme keep their path; all others get basePath in
                // front. Example: basePath "music/" and file "a.mp3" give "music/a.mp3". With an
                // empty basePath the file is left as it is.
                if (kind != AudioItem.Kind.ASSET && !uri.contains("://") && basePath != null && basePath.length() > 0) {
                    uri = basePath + uri;
                }
                // Album and year stay empty, and every track gets the expander's artist.
                items.add(new AudioItem(uri, at(titles, i), artist, "", "", at(descriptions, i), kind));
            }
            // A cancelled run keeps CANCELLED instead of FINISHED, so callers can tell the two
            // apart.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A null or shorter array gives an empty string, so titles, descriptions and types may
            // have fewer entries than files.
            return values != null && i < values.length ? values[i] : "";
        }

        public Playlist build() {
            Playlist p = new Playlist(items);
            // Example: id "Radio192025/radio_playlist_a" gives folder "Radio192025". An id with no
            // slash, or only a leading one, gives an empty folder.
            p.id = path != null ? path : "";
            p.folder = p.id.lastIndexOf('/') > 0 ? p.id.substring(0, p.id.lastIndexOf('/')) : "";
            p.name = name;
            p.className = className;
            p.basePath = basePath;
            p.format = format;
            p.genre = genre;
            p.artist = artist;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a private file as JSON with the time it was saved (timestamp), and loads
     * it back. Another thread may set state to CANCELLED; a load then stops and keeps that state.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile: the loading or saving thread sets it, and other threads read it or set it to
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since 1970. */
        public long timestamp;

        /**
         * Set by the constructor for saving and replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; unreadable content fails with an IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException for a missing file. The IOException
                // catch below marks the state FAILED and rethrows it.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before decoding, so a character split
                    // across two reads is still decoded whole.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> list = new ArrayList<AudioItem>();
                // A cancel stops reading tracks. The Playlist below is still built from the tracks
                // read so far, and the state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and kind are required, and a missing one raises JSONException. An
                    // unknown kind name makes valueOf raise IllegalArgumentException. Both end in
                    // the catch below.
                    list.add(new AudioItem(t.getString("uri"), t.optString("title"), t.optString("artist"), t.optString("album"),
                            t.optString("year"), t.optString("description"), AudioItem.Kind.valueOf(t.getString("kind"))));
                }
                Playlist p = new Playlist(list);
                p.id = json.getString("id");
                p.name = json.optString("name");
                p.folder = json.optString("folder");
                p.basePath = json.optString("basePath");
                p.format = json.optString("format");
                p.genre = json.optString("genre");
                p.artist = json.optString("artist");
                p.className = json.optString("className");
                // Missing modes default to SEQUENTIAL and OFF, but an unknown mode name fails the
                // load.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // setCurrentIndex ignores a stored index outside the loaded list. The index then
                // stays 0, or -1 when the list is empty.
                p.setCurrentIndex(json.optInt("currentIndex", 0));
                // The save time is required, so a file without it fails to load.
                timestamp = json.getLong("timestamp");
                // Only a fully parsed file replaces the playlist; a failed load leaves the
                // previous one in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("kind", item.kind.name()));
                }
                // Taken just before the write, so the field matches the timestamp stored in the
                // file.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("basePath", playlist.basePath).put("format", playlist.format)
                        .put("genre", playlist.genre).put("artist", playlist.artist).put("className", playlist.className)
                        .put("currentIndex", playlist.getCurrentIndex()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The JSON text is fully built before the file is opened, so a JSONException
                    // never leaves a half-written file.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Unlike load, save never checks for a cancel; it ends FINISHED or FAILED.
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The loaded (or given) playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
