/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. The result playlist is kept in a static field that other
 * components read through the static getter, and each step's status is stored in private
 * SharedPreferences so callers without a service instance can query it. Outcomes are reported as
 * broadcasts. CANCEL is handled in onStartCommand on the main thread, so it can flag a running
 * loader or expander before the worker finishes.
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

public class Radio192198_PlaylistManager extends IntentService {
    /**
     * Broadcast actions receivers listen for; error broadcasts carry the current status name, plus
     * the filename or playlist id when known.
     */
    static final String BROADCAST_ACTION_CURRENT_PLAYLIST_ERROR = "com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_ACTION_CURRENT_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_LOADED", BROADCAST_ACTION_CURRENT_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Status is stored under the key "STATUS" in this preferences file, written by setStatus and
     * read by the static getStatus.
     */
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192198.PlaylistManager";

    /**
     * In-memory copy of the last status, read by onDestroy and put into broadcasts; volatile
     * because main-thread callbacks read it while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader most recently made by loadPlaylist or savePlaylist; volatile so onStartCommand and
     * onDestroy on the main thread see the worker's latest instance.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Shared by all instances and set after a successful load or expand; SAVE and EXPAND read it,
     * so they act on whatever was loaded last.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL intent and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;

    public Radio192198_PlaylistManager() {
        super("Radio192198_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value must be a PlaylistStatus
     * name, since valueOf throws for any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper _context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = _context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last setStatus by any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper _context) {
        PlaylistStatus status = Radio192198_PlaylistManager.getStatus(_context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper _context) {
        PlaylistStatus status = Radio192198_PlaylistManager.getStatus(_context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper _context) {
        PlaylistStatus status = Radio192198_PlaylistManager.getStatus(_context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses commit() rather than apply(), so the value is on disk before the next step runs and a
     * getStatus right after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CURRENT_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns null unless the file loads and is fresh. With the one-day default, a timestamp
     * 90,000,000 ms before now gives diff 90,000,000 > 86,400,000, so status becomes STALE and
     * null is returned. A timestamp in the future gives a negative diff and is also STALE. If the
     * loader is cancelled or fails without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // Load the playlist file; a playlist older than maxAgeInMillisecs is reported as stale and not returned.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Now is taken before loading, so the age is measured from the start of the load,
                // not its end.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() == false && playlistStore.hasFailed() == false) {
                    long diff = now - playlistStore.timestamp;

                    // A max age of zero or less turns the age check off.
                    if (maxAgeInMillisecs <= 0L || (diff >= 0L && diff <= maxAgeInMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Playlist was too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise never reach this branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; otherwise, or on
     * IOException, it falls through to ERROR_SAVING and an error broadcast. The success path
     * returns early, so only one of SAVED or ERROR_SAVING is ever broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && "".equals(filename) == false) {
            // Setting SAVING before the store exists stops onDestroy from cancelling a save in
            // progress.
            setStatus(PlaylistStatus.SAVING);
            Intent intent;
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_CURRENT_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Cancels the loader by setting its state field directly and the expander through cancel();
     * the loader is skipped while saving so a partly written file is not left behind.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load, but leave the store alone while a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so a LOAD, EXPAND and
     * SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than one day counts as stale.
                final long maxAgeInMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && "".equals(filename) == false) {
                    // Load the playlist, then check whether the operation was cancelled meanwhile.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after the load and wins over any result, even a
                    // playlist that loaded successfully.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // When not found or too old, fire off a "PLAYLIST_NOT_LOADED" message so clients can react.
                        Intent newintent = new Intent();
                        newintent.setAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        newintent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        newintent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(newintent);
                    } else {
                        if (playlist != null) {
                            Intent newintent = new Intent();
                            newintent.setAction(BROADCAST_ACTION_CURRENT_PLAYLIST_LOADED);
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one; the status stays FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            newintent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(newintent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so a playlist replaced by another component mid-run does
                // not change this expansion.
                final Playlist _currentPlaylist = (this.currentPlaylist != null ? this.currentPlaylist : null);

                if (_currentPlaylist != null) {
                    final String _currentPlaylistId = _currentPlaylist.id;
                    // All four IDs must name string-array resources; a missing extra defaults to
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename still lets this be true (since "".equals(null) is false),
                    // and savePlaylist then reports ERROR_SAVING; only an empty filename turns
                    // saving off here.
                    final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this intent started stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _currentPlaylist.id);
                        return;
                    } else if (_currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist from the given resource arrays using a new expander.
                            playlistExpander = new Playlist.PlaylistExpander(_currentPlaylist.id, _currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypesStrings = res.getStringArray(trackTypesId);
                                // The expanded playlist inherits the source's base path, genre,
                                // format and artist; only the tracks come from the resource
                                // arrays.
                                playlistExpander.basePath = _currentPlaylist.basePath;
                                playlistExpander.genre = _currentPlaylist.genre;
                                playlistExpander.format = _currentPlaylist.format;
                                playlistExpander.artist = _currentPlaylist.artist;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }

                    // Cancellation during expansion wins over a built playlist, and the shared
                    // playlist is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, _currentPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, _currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent newintent = new Intent();
                            newintent.setAction("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers read the new tracks.
                            currentPlaylist = expandedPlaylist;
                            newintent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(newintent);
                        }

                        // Save the expanded playlist if the caller asked for it.
                        if (saveAfterExpanding) {
                            // Status goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                            // each with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // EXPAND with no current playlist fails with an error broadcast that has
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy; the queued CANCEL then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192198.PlaylistManager.action.CANCEL".equals(action)) {
                // set "cancelled" bits as soon as possible...
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels the loader and
                // expander again if they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
