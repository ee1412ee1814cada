/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result as a broadcast. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and makes it the static
 * current playlist. An EXPAND builds a new playlist from the current one plus four string-array
 * resources through Playlist.PlaylistExpander, and can then save it; a SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can read it from any component that has a context. A
 * CANCEL intent is handled in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader or expander.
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
public class Radio192141_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent. ACTION_CANCEL does its work in onStartCommand and is then
     * ignored when it reaches the queue.
     */
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the filename and the status name when a load ends without a playlist.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every failure and every cancellation goes out through broadcastError with this action,
     * carrying the status name in EXTRA_STATUS.
     */
    public static final String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192141.PlaylistManager.broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Optional: a load treats the file as stale once it is older than this. When the extra is
     * missing it defaults to one day, and a value of 0 or less turns the check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras must each name a string-array resource; a missing extra reads as 0,
     * which is not a resource id.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Holds PlaylistStatus.name(), which a receiver can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The loader and expander fields hold the job
     * started last, so a cancel can reach it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;

    public Radio192141_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio192141_PlaylistManager");
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared with other
     * code through these accessors. EXPAND and SAVE work on whatever it holds.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last written by setStatus from the same preferences file, and returns
     * UNKNOWN when nothing has been written yet. Being static and needing only a context, it can
     * be called without this service running.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192141.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            // The stored value is a PlaylistStatus name, turned back into the enum with valueOf.
            if(prefs.contains("STATUS"))
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs once the queue is empty or after stopSelf. A loader that is still pending or running is
     * marked CANCELLED, except while the status is SAVING, because savePlaylist reuses the loader
     * field for saves. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving
        if(status == PlaylistStatus.SAVING) {
        } else if(loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in the order they were sent, on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24H

                // A null or empty filename fails at once with ERROR_LOADING. If the filename was
                // null, the error broadcast carries no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over a result. The flag set in onStartCommand, a
                    // cancelled loader, or a cancelled expander left over from an earlier EXPAND
                    // each give CANCELLED_LOADING, even if a playlist was read.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The service sets the loaded playlist as the current one
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else { // (loadedPlaylist == null)
                        // Separate broadcast when the playlist wasn't loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;

                // The currently loaded playlist
                Playlist playlist = currentPlaylist;
                // EXPAND needs a current playlist, set by an earlier LOAD or by
                // setCurrentPlaylist. Without one it fails with ERROR_EXPANDING and sends no id.
                if(playlist != null) {
                    expandedPlaylistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set it reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only the cancel flag is checked before the work starts; whether the expander
                    // itself was cancelled is checked after expand returns.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before expand runs, so that a CANCEL or
                            // onDestroy on the main thread can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.basePath = playlist.basePath;
                                currentExpander.format = playlist.format;
                                currentExpander.genre = playlist.genre;
                                currentExpander.source = playlist.source;
                                // The metadata copied above carries the loaded playlist's base path,
                                // format and genre over to the expanded one.
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a built playlist. The id reported
                    // is the source playlist's id.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the EXPANDED broadcast,
                            // so a later SAVE or EXPAND works on it.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING, with a broadcast at each end
                        // point.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // expandedPlaylist == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else { // playlist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. With no playlist, or no filename,
                // savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) { // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while an earlier intent is still being handled. The cancelled flag is set
        // only here and stays true for the rest of this service instance.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Also stop the running loader and expander
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }

            // Stopping this service
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null, leaving the status as STALE, NOT_FOUND,
     * ERROR_LOADING, or unchanged at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel from the main thread can set its
        // state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the file's age is measured from when the
                // load began.
                final long millisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if(loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    final long playlistLastModified = loader.timestamp;
                    final long playlistAge = millisecs - playlistLastModified;
                    // A maxAge of 0 or below turns off the check. A timestamp in the future
                    // (negative age) is also treated as stale. Example: age 90000000 > 86400000
                    // gives STALE.
                    if(maxAgeMillisec > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The Playlist object is built only once the file is known to be fresh, so
                        // a stale file returns null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, so
                // that a missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this save loader and leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist or filename is missing, or when save throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name so receivers can tell the cause apart; callers
     * therefore set the status first. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the preferences entry in step. The preferences file name and the STATUS
     * key must match those in readStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192141.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                // commit writes synchronously on this worker thread, so the new status is stored
                // before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }
}
