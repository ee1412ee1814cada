/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and can save it afterwards, and SAVE writes the current playlist to a file. Each job
 * records its progress through setStatus, which updates the in-memory field that broadcasts read
 * and also persists the status in shared preferences, where the static status queries find it.
 * Outcomes are reported by broadcasts carrying the file name, playlist id or status. CANCEL is
 * acted on in onStartCommand on the main thread, because an intent queued for onHandleIntent would
 * only run after the current job ends.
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
 * This service is able to
 *  - load a playlist from a file,
 *  - expand the current playlist from string array resources,
 *  - save the current playlist to a file,
 *  - cancel the loading/expanding of a playlist
 *
 * Results are reported with broadcasts; the current status is also kept in shared preferences.
 */
public class Radio192103_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and replaced only after a successful load or
     * expansion; EXPAND and SAVE read it, so it must be set here or through setCurrentPlaylist
     * before those actions have anything to work on.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it, so a status must
     * be set before broadcasting. Volatile because onDestroy reads it on the main thread while
     * jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, for loading or for saving, so the main thread can
     * mark a running load cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // Flag indicating that we should stop current loading/expanding and abort
    private volatile boolean cancelled;

    public Radio192103_PlaylistManager() {
        super("Radio192103_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Reads the persisted status rather than the instance field, so callers without a service
        // instance, or after the service has stopped, still see the last recorded state; with no
        // stored value the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192103.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING with
     * an error broadcast carrying the file name; success sets SAVED and broadcasts PLAYLIST_SAVED
     * with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this loader alone, so a save under way
            // is not cut short.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
                // Returning here keeps the success path from falling through to the error
                // reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the status that getStatus reads already matches by the time
     * any following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192103.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when loading was neither cancelled nor failed and the playlist is
     * young enough; otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left as the caller set it when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    // Cancelled or failed loading; nothing to return
                } else {
                    // Example: with the default limit of one day (86,400,000 ms) and a playlist
                    // saved 25 hours earlier, age is 90,000,000 ms, over the limit, so the status
                    // is STALE; a timestamp later than now gives a negative age and is also
                    // treated as stale.
                    long age = now - loader.timestamp;
                    // If there's a limit on the max allowed age and the playlist is too old,
                    // set status to STALE and return nothing.
                    // Otherwise a non-positive value serves as no limit on the max age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // No saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }
    
    /**
     * The file name and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String fileName, String playlistName) {
        Intent i = new Intent();
        i.setAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistName != null) {
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistName);
        }
        sendBroadcast(i);
    }

    /**
     * These checks read the persisted status, so they describe the last state any instance of the
     * service recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks an unfinished load or expansion as cancelled when the service is destroyed; the loader
     * is skipped while the status is SAVING, so a save in progress is allowed to finish.
     */
    @Override
    public void onDestroy() {
        // Stop loading and/or expanding as needed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                    loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() ||
                expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so jobs never overlap; the
     * intent's action picks the job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day; zero or a negative value means no
                // limit.
                final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING through the error broadcast even if a playlist was
                    // returned.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load leaves
                        // the previous one in place.
                        currentPlaylist = playlist;
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist; its id is kept for the error
                // broadcasts even when expansion fails.
                Playlist p = currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int ridFILES_RES_ID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int ridTITLES_RES_ID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int ridDESCRIPTIONS_RES_ID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int ridTRACK_TYPES_RES_ID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off; a null one still follows the extra, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = "".equals(fileName) ? false : intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion began stops the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                // The four arrays are handed together to expand, which builds the
                                // new playlist from them.
                                final String[] files = r.getStringArray(ridFILES_RES_ID);
                                final String[] titles = r.getStringArray(ridTITLES_RES_ID);
                                final String[] descriptions = r.getStringArray(ridDESCRIPTIONS_RES_ID);
                                final String[] trackTypes = r.getStringArray(ridTRACK_TYPES_RES_ID);
                                // The playlist's settings are copied so the expanded playlist
                                // keeps those of the one it replaces.
                                expander.basePath = p.basePath;
                                expander.format = p.format;
                                expander.genre = p.genre;
                                expander.artist = p.artist;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As in the LOAD branch, cancellation takes precedence over a missing result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving after the broadcast means the final status becomes SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; when none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * job already running on the worker thread: it sets the flag, marks the loader and expander
     * cancelled and stops the service. The intent is still queued, but its branch in
     * onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192103.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Let IntentService queue the intent for onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }
}
