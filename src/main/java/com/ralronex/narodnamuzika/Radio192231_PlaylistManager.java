/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Results are kept in the static currentPlaylist and announced by
 * broadcasts, with one shared ERROR broadcast for failures. Every status change goes to a field
 * and to private SharedPreferences, so the static query helpers can read it from any context.
 * CANCEL is acted on in onStartCommand, so it reaches the active loader or expander while the
 * worker thread is still busy.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving playlists.
 */
public class Radio192231_PlaylistManager extends IntentService {

    /**
     * Static, so the result outlives each service instance and can be read through
     * getCurrentPlaylist. EXPAND and SAVE work only on whatever a prior LOAD, EXPAND or
     * setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread. The loader is whichever one loadPlaylist or
     * savePlaylist created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, any later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError copies this into its STATUS extra, so each failure path calls setStatus
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192231_PlaylistManager() {
        super("Radio192231_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the worker thread for one queued intent at a time; a null intent or an
     * unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // load the playlist from the specified file
                String filename =
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

                // Defaults to one day (86,400,000 ms) when the extra is absent; a value of zero or
                // less turns the age check off in loadPlaylist.
                long maxAgeMillis =
                        intent.getLongExtra(
                                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                // A null filename still reaches broadcastError, which then leaves out the FILENAME
                // extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist. That playlist is then dropped and currentPlaylist is left as it
                    // was.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // broadcast that the playlist has been loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // broadcast that the playlist wasn't loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent
                                .putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the expansion works on one playlist even
                // if currentPlaylist is replaced meanwhile.
                Playlist current = currentPlaylist;
                Playlist playlist;

                if (current != null) {
                    String currentPlaylistId = current.id;
                    // Each of the four resource ids defaults to 0 when its extra is missing.
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers need to supply all four.
                    int playlistId1Id =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistId2Id =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistId3Id =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int playlistIdVersionId =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename =
                            intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true. A null filename also passes
                    // this test; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // expand the current playlist
                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expand runs so onStartCommand and
                                // onDestroy can cancel it mid-expansion; it takes its id and name
                                // from the current playlist.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                current.id,
                                                current.name);
                                if (expander != null) {
                                    String[] playlistIds1 =
                                            res.getStringArray(playlistId1Id);
                                    String[] playlistIds2 =
                                            res.getStringArray(playlistId2Id);
                                    String[] playlistIds3 =
                                            res.getStringArray(playlistId3Id);
                                    String[] playlistIdsVersion =
                                            res.getStringArray(playlistIdVersionId);

                                    Playlist.PlaylistExpander currentExpander = expander;

                                    // These four settings are copied from the current playlist so
                                    // the expanded playlist keeps them.
                                    currentExpander.basePath = current.basePath;

                                    currentExpander.format = current.format;

                                    currentExpander.genre = current.genre;

                                    currentExpander.artist = current.artist;

                                    // The arrays are passed in files, titles, descriptions,
                                    // track-types order, matching the extras their ids were read
                                    // from.
                                    playlist =
                                            currentExpander.expand(playlistIds1,
                                                    playlistIds2, playlistIds3,
                                                    playlistIdsVersion)
                                                    .build();
                                }
                            }
                        }
                    }

                    // An expander cancelled during expand wins over any built playlist; the error
                    // carries the id captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries the new playlist's id.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With nothing loaded there is no id to report, so the error broadcast has
                    // neither FILENAME nor PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.SAVE".equals(action)) {
                // save the playlist to the specified file
                setStatus(PlaylistStatus.SAVING);
                String filename =
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Writes whatever currentPlaylist holds; if it is null or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets
     * CANCEL reach work already running on the worker thread. It sets the flag, marks the loader
     * CANCELLED directly, asks the expander to cancel and requests the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.ralronex.narodnamuzika.Radio192231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancel any tasks that are running
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on for queueing; onHandleIntent does
        // nothing further with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads playlist from a file.
     * @param filename The filename of the file to load the playlist from.
     * @param maxAgeMillis The maximum allowed playlist age, in milliseconds.
     * If the file is older than this, the load will fail.
     * @return The playlist, or null if the load was not successful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces the loader field so a CANCEL arriving during the load can reach this loader.
        loader =
                new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
                    // age exceeds the limit and the result is STALE. A timestamp in the future
                    // gives a negative age and is also STALE, unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new loader wrapping the playlist, which also becomes the loader field.
     * Success broadcasts PLAYLIST_SAVED and returns early; every other outcome falls through to
     * the ERROR broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader =
                    new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // something went wrong

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status from the preferences file that setStatus writes, so other components can
     * query it without holding the service; UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                cw.getSharedPreferences(
                        "com.ralronex.narodnamuzika.Radio192231.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes with commit, which stores synchronously. Every call in this class comes from
     * onHandleIntent or the helpers it runs, so the wait happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // store the status in preferences
        SharedPreferences prefs =
                getSharedPreferences("com.ralronex.narodnamuzika.Radio192231.PlaylistManager",
                        ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the single ERROR broadcast used for all failures, with the current status; FILENAME
     * and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.ralronex.narodnamuzika.Radio192231.PlaylistManager.broadcast.ERROR");
        broadcastIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper, not just the service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A pending or running load is cancelled unless the status is SAVING, so a save in progress is
     * left to finish. An active expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        // cancel a running load, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

}
