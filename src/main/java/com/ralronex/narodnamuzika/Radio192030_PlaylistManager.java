/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. LOAD reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND builds a
 * larger playlist from four string-array resources through Playlist.PlaylistExpander, and SAVE
 * writes the static current playlist back to a file. Each step records a PlaylistStatus in a field
 * and in private SharedPreferences, so other components can poll it through the static getters,
 * and each outcome is announced by a broadcast carrying the filename, playlist id or status.
 * CANCEL is handled on the main thread in onStartCommand, which flags the loader and expander the
 * worker is using.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192030_PlaylistManager extends IntentService {
    /**
     * Mirrors the last status written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it to report why a request ended, and onDestroy checks it so that a save in progress is
     * not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each request: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
     * thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; once true it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio192030_PlaylistManager() {
        super("Radio192030_PlaylistManager");
    }

    /**
     * Returns the playlist only when it is fresh; every other outcome returns null and leaves the
     * reason in the status. A maxAgeMillisecs of zero or less turns the age check off. Example:
     * with the one-day default of 86,400,000 ms, a file stamped 25 hours ago gives howOld
     * 90,000,000, which is above the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before load, so the age is measured from when the request began.
                long currTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so the status stays at the
                // LOADING value set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long howOld = currTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, and this is
                    // also treated as stale.
                    if (maxAgeMillisecs > 0L && (howOld < 0L || howOld > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component that has a
     * Context, not only from this service instance. Returns UNKNOWN when nothing has been stored;
     * a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192030.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Radio192030_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio192030_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio192030_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an ERROR broadcast
     * before storage is touched. On success the status becomes SAVED and a PLAYLIST_SAVED
     * broadcast carries the filename; an IOException from save gives ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader starts, so onDestroy will leave a running write alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value; the field is updated first for broadcastError.
     */
    private void setStatus(PlaylistStatus status) {

        // Record the status in internal storage, so we can check it later
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192030.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are optional and are added only when non-null. STATUS
     * always comes from the field, so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled only when no save is running, so a save in progress is left to
     * finish; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day when the sender gives none; passing 0
                // accepts a file of any age.
                long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a CANCEL that arrives mid-load
                    // takes precedence even when a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist must have been called first.
                Playlist playlist = Radio192030_PlaylistManager.getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // All four ids default to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so the sender
                    // must supply each one.
                    final int expanderTrackFilesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int expanderTitlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int expanderTrackDescriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int expanderTrackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false :
                            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that was already received ends the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(expanderTrackFilesResId);
                                String[] titles = resources.getStringArray(expanderTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(expanderTrackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(expanderTrackTypesResId);
                                // The expander takes the source playlist's basePath, artist, genre
                                // and format. The track entries come from the four arrays, passed
                                // in the order files, titles, descriptions, types.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.basePath = playlist.basePath;
                                currentExpander.artist = playlist.artist;
                                currentExpander.genre = playlist.genre;
                                currentExpander.format = playlist.format;
                                expandedPlaylist = currentExpander.expand(trackFiles, titles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expand() takes precedence over any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the expanded playlist becomes current before the
                            // broadcast, so a later SAVE writes it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVING followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current at the moment the intent is handled.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                Playlist playlist = Radio192030_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, which is how CANCEL reaches a request already running on the worker. The
     * running work sees the flag and the cancel calls through the volatile fields. stopSelf then
     * stops the service, and super still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192030.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
