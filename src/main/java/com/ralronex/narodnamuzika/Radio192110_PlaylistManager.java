/*
 * Runs playlist work on a background thread, choosing by intent action: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is sent as a broadcast.
 * Each step also records a PlaylistStatus, both in a volatile field and in SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. The working playlist lives
 * in a static field shared across service instances, so EXPAND and SAVE act on whatever an earlier
 * LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is handled in onStartCommand on the main
 * thread, where it marks the current loader and expander cancelled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192110_PlaylistManager extends IntentService {

    /**
     * The most recent loader; savePlaylist replaces it with one wrapping the playlist to save. It
     * is volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so after a CANCEL this service instance treats later
     * LOAD and EXPAND runs as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance for as long as the process runs; it
     * is replaced only when a load or expansion succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; the ERROR and NOT_LOADED broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192110_PlaylistManager() {
        super("Radio192110_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs queued intents one at a time, so a CANCEL waiting in
            // onHandleIntent would only be seen after the running LOAD or EXPAND ended; checking
            // it here on arrival lets it reach the work in progress.
            if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Reads the last status persisted by setStatus
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Returned when nothing has been stored yet, for example before the first setStatus.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp =
                context.getSharedPreferences(
                        "com.ralronex.narodnamuzika.Radio192110.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            final String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is always written by setStatus as newStatus.name(), so it matches
            // a constant of the enum.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy for both isLoading and isSaving, so a caller polling either
        // helper sees the expansion as in progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p){
        currentPlaylist = p;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the extras are checked, so pollers see LOADING even when the
                // request turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86,400,000 ms; a zero or negative value turns the age
                // check in loadPlaylist off.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 1 day
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null for every outcome except FRESH.
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation can come from the CANCEL flag, the loader's state or the
                    // expander's state; any one of them drops the loaded result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // report CANCELLED to UI activity
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {

                            if (p != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Published only on success, and before the broadcast is sent, so
                                // a receiver that calls getCurrentPlaylist finds the new playlist.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(
                                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // report not loaded at least
                            final Intent bIntent = new Intent();
                            bIntent.setAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            bIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            bIntent.putExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bIntent);
                        }
                    }

                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so this run keeps using the same playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist m3uPlaylist = currentPlaylist;
                Playlist p = null;
                String m3uPlaylistId = null;
                boolean saveAfterwards = false;
                String saveAfterwardsFilename = null;
                if (m3uPlaylist != null) {
                    m3uPlaylistId = m3uPlaylist.id;

                    // Callers must supply all four array ids; the default 0 is not a valid
                    // resource id for getStringArray.
                    final int filesResId =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // For EXPAND this filename is where the expanded playlist is saved, not a file
                    // to read.
                    saveAfterwardsFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when a filename is present; savePlaylist also
                    // rejects a null or empty filename.
                    if (!"".equals(saveAfterwardsFilename)) {
                        saveAfterwards =
                                intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point stops the run before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, m3uPlaylist.id);
                        return;
                    } else {
                        if (m3uPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {

                                // A fresh expander is made for each EXPAND, replacing the previous
                                // one, so onStartCommand and onDestroy cancel the expansion now
                                // running.
                                expander = new Playlist.PlaylistExpander(
                                        m3uPlaylist.id, m3uPlaylist.name);

                                if (expander != null) {
                                    final String[] fileNames =
                                            res.getStringArray(filesResId);
                                    final String[] titles =
                                            res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            res.getStringArray(trackTypesResId);

                                    // carry the loaded playlist's properties over to the expanded one
                                    expander.basePath = m3uPlaylist.basePath;
                                    expander.genre = m3uPlaylist.genre;
                                    expander.artist = m3uPlaylist.artist;
                                    expander.format = m3uPlaylist.format;

                                    p = expander.expand(
                                            fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, because a CANCEL can arrive while expansion is
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, m3uPlaylistId);
                    } else {
                        if (p != null) {
                            // Stored before the optional save; when saving follows, the status
                            // moves on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(
                                        "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterwards) {
                                // Runs synchronously on the same worker thread, so the next queued
                                // intent waits until the save has finished.
                                savePlaylist(p, saveAfterwardsFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, m3uPlaylistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared current playlist; when it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist p = currentPlaylist;

                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);

            } else if ("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load completes without cancellation or failure and the
     * file is young enough; every other outcome returns null. A cancelled or failed load leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not add to the measured
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                } else {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age above the limit, so the result is STALE; a timestamp
                    // after now gives a negative age, which is also STALE.
                    final long ageMillisecs = now - loader.timestamp;

                    // if a non-positive value is given as max age, accept and load playlist
                    // regardless of its actual age
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        result = null; // Report STALE status
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // Must report playlist couldn't be loaded
                result = null;
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it, so a missing file is reported as NOT_FOUND rather than as a
                // general error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioe) {
                ioe.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, an
     * empty or null filename, or an IOException all fall through to ERROR_SAVING and the ERROR
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader during SAVING means onDestroy will not mark this save
            // cancelled.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            } else {

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(
                            "com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSavedIntent);

                    return;

                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads status; every caller of
        // broadcastError calls setStatus just before it.
        status = newStatus;

        final SharedPreferences sp =
                this.getSharedPreferences(
                        "com.ralronex.narodnamuzika.Radio192110.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value; blocking is acceptable because setStatus runs on the
                // worker thread.
                spEditor.commit();
            }
        }
    }

    /**
     * Sends the current status with whichever of filename and playlist id is non-null, so
     * receivers can match the error to a request.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent iEx = new Intent();
        iEx.setAction("com.ralronex.narodnamuzika.Radio192110.PlaylistManager.broadcast.ERROR");
        iEx.addCategory(Intent.CATEGORY_DEFAULT);
        iEx.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            iEx.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            iEx.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(iEx);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled only when the status is not
        // SAVING, so a save in progress is not interrupted; the expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) { // no cancelling if saving
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
