/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast intent. onHandleIntent dispatches on the intent action.
 * A load reads a file through a Playlist.PlaylistLoader and keeps the result only if it is fresh
 * enough. An expand builds a new playlist from the current one plus four string-array resources
 * and may then save it, and a save writes the current playlist to a file. The finished playlist is
 * held in a static field shared with the rest of the app, and status changes are mirrored into
 * shared preferences so static helpers can query progress without a service instance. Cancel
 * intents are acted on in onStartCommand on the main thread, which flags the running loader or
 * expander that the worker thread checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192053_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it, and broadcastError and the not-loaded broadcast send its
     * name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; it is set after a successful load or
     * expand and read back by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the operation in progress, kept so onStartCommand and onDestroy can mark it
     * cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the expansion in progress, kept for the same cross-thread cancellation as
     * playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand handling on the
     * worker thread.
     */
    private volatile boolean cancelled;

    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST action
    private final static String ACTION_LOAD_PLAYLIST = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE_PLAYLIST = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND_PLAYLIST = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL_PLAYLIST = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.action.CANCEL";
    // parameters related to the ACTION_LOAD_PLAYLIST action
    private final static String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Long extra in milliseconds; when absent, DEFAULT_MAX_PLAYLIST_AGE applies, and zero or a
     * negative value turns the freshness check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECONDS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // parameters related to the ACTION_EXPAND action
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays; a missing extra reads as 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_MANAGER_ERROR = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager.broadcast.ERROR";
    // Extra for the above actions
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    /**
     * The playlist id is added to the expanded broadcast and, when known, to error broadcasts from
     * the expand action.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file that holds the status, so readStatus from any
     * ContextWrapper sees what setStatus wrote.
     */
    private static final String PREFERENCES_TAG = "com.ralronex.narodnamuzika.Radio192053.PlaylistManager";
    /**
     * Key under which the status enum name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    // Default max age of a fresh playlist: 1 day
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;


    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Radio192053_PlaylistManager() {
        super("Radio192053_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Loads the file and returns a playlist only when loading succeeds and the file's timestamp is
     * within maxAgeMillisec of the request time; in every other case it returns null and the
     * reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        Playlist.PlaylistLoader pf = new Playlist.PlaylistLoader();
        playlistFile = pf;
        if (pf != null) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gives NOT_FOUND rather than ERROR_LOADING.
            try {
                // The clock is read before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                pf.load(this, filename);
                long age = now - pf.timestamp;
                // When the loader reports cancelled or failed, no status is set here and null is
                // returned; onHandleIntent then decides between cancelled and not loaded.
                if (!pf.isCancelled() && !pf.hasFailed()) {      // If the load operation has not been canceled and has not failed
                    // Example: with the one-day default of 86400000 and a timestamp two hours old,
                    // age is 7200000 and the playlist is FRESH; a timestamp in the future gives a
                    // negative age and therefore STALE.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        // File loaded correctly and is fresh. Build playlist from file
                        playlist = pf.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Playlist file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, so it works from any component even while the service runs on
     * another thread; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }


    /**
     * Replaces the shared playlist that the expand and save actions read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Writes the playlist to the named file and broadcasts either PLAYLIST_SAVED with the filename
     * or an error notice; a null playlist or a null or empty filename fails at once with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves the loader running and
        // isSavingOrExpanding reports true during the write.
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistLoader pf = new Playlist.PlaylistLoader(playlist);
        playlistFile = pf;
        if (pf != null) {
            try {
                pf.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }


    /**
     * Updates the in-memory status and persists its name; commit writes before returning, so a
     * reader that calls readStatus afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    // Broadcast the error notice together with the current status
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever setStatus last stored, so callers set the error status before
        // calling here.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status, so it can be called without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so a queued request starts only
        // after the previous one has finished.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_PLAYLIST_AGE);
                // A missing or empty filename fails immediately with ERROR_LOADING, before any
                // loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // After the load, the result is dropped if the cancel flag, the loader or a
                    // leftover expander reports cancellation; that gives CANCELLED_LOADING even
                    // when the file was read.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the loading has been canceled or an error caused the cancellation of downloads, don't proceed
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast so receivers can
                                // read it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent here explains the failure: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Resource ids of the track arrays are passed through the Intent
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveResultingPlaylist = false;
                String playlistId;

                // Expansion works on the playlist left by an earlier load or expand; without one
                // the action ends with ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                Playlist resultingPlaylist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // All four ids must be supplied, since getStringArray with the default 0
                    // throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The filename is only compared with the empty string, so a null filename with
                    // the flag true still leads to a save attempt, which savePlaylist rejects with
                    // ERROR_SAVING.
                    saveResultingPlaylist = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A pending cancel stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // from onStartCommand or onDestroy can reach it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Base path, format, genre and artist are copied from the source,
                                // so the expanded playlist keeps the same metadata as the source
                                // playlist.
                                playlistExpander.basePath = sourcePlaylist.basePath;
                                playlistExpander.format = sourcePlaylist.format;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.artist = sourcePlaylist.artist;
                                resultingPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // If the expansion has been canceled or an error caused the cancellation of downloads, don't proceed
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (resultingPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (resultingPlaylist != null) {
                        // Broadcast result
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast so receivers can read it
                        // through getCurrentPlaylist.
                        setCurrentPlaylist(resultingPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast, so receivers get the expanded
                    // notice first and a separate saved or error broadcast later.
                    if (saveResultingPlaylist) {
                        savePlaylist(resultingPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    // The result is null when getResources returned null or the expansion built
                    // nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again on success or ERROR_SAVING on bad arguments, so
                // this value is short-lived.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
                }
            }
        }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued behind the
     * running operation, which is why cancellation is handled here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                // The loader is cancelled by assigning its state directly; the worker thread sees
                // this through isCancelled.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;      // Cancel the playlist loading operation
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();      // Issue the notice to cancel the expansion.
            }
            // Stop the service; running operations are notified through the cancellation notices above.
            stopSelf();
        }

        // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the main thread when the service stops, possibly while onHandleIntent is still
     * working on the worker thread.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or saving operation unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
            // A save in progress is left alone so the file write can complete; otherwise a pending
            // or running load is marked cancelled.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;      // Issue the notice to cancel the loading or saving
        }
        // Cancel any ongoing expansion
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();      // Issue the notice to cancel the expansion.
        }
        super.onDestroy();
    }

}
