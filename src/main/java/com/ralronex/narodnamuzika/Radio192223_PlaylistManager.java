/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistLoader and
 * rejects it when it is older than a maximum age. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. The
 * resulting playlist is kept in a static field that callers read and write through
 * getCurrentPlaylist and setCurrentPlaylist, and receivers of the LOADED and EXPANDED broadcasts
 * fetch it from there. Each status change made through setStatus is persisted to private
 * SharedPreferences, which the static readStatus and is… helpers read. A CANCEL request is caught
 * on the main thread in onStartCommand, which flags the running loader or expander while the
 * queued work is still going.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192223_PlaylistManager extends IntentService {
    static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager.broadcast.ERROR";
    /**
     * Used as the maximum age when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS: 1000 × 60 ×
     * 60 × 24 = 86,400,000 ms.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;    // One day

    /**
     * Private preferences file and key under which setStatus stores the status name and readStatus
     * reads it back.
     */
    private static final String PREFERENCES_PLAYLIST_MANAGER = "com.ralronex.narodnamuzika.Radio192223.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy run on the main thread and cancel them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance that IntentService stops once its queue is
     * empty; it carries playlists from one request to the next.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by onStartCommand and never reset in this class, so later LOAD and EXPAND requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio192223_PlaylistManager() {
        super("Radio192223_PlaylistManager");
    }   // constructor

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }   // getCurrentPlaylist

    /**
     * Returns a playlist only when the load is not cancelled or failed and the file is fresh.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * caller's LOADING left in place when the loader ends cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so the time the load takes does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMilliSecs = currentTime - playlistFile.timestamp;

                    // Example with the default 86,400,000 ms: a timestamp 90,000,000 ms old gives
                    // STALE and null. A timestamp in the future (negative age) is also stale, and
                    // a maxAge of 0 or less turns the age check off.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }   // else
                }   // if
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }   // catch
        } // if

        return loadedPlaylist;
    }   // loadPlaylist

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for any
     * stored name that no PlaylistStatus constant matches.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }   // if

        return status;
    }   // readStatus

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }   // setCurrentPlaylist

    /**
     * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
     * plus an error broadcast. Success broadcasts SAVED with the filename and returns before that
     * tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }   // if
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }   // catch
        }   // if

        // Reached both for rejected input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }   // savePlaylist

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows, and
     * a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }   // if
        }   // if
    }   // setStatus

    /**
     * Sends the current status name so the receiver can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_FILENAME, filename);
        }   // if
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }   // if

        sendBroadcast(broadcastIntent);
    }   // broadcastError

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }   // isExpanding

    /**
     * These helpers read the persisted value, so a status left by an instance that ended mid-task,
     * such as LOADING, still reads as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio192223_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }   // isLoadingOrExpanding

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio192223_PlaylistManager.readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }   // isSavingOrExpanding

    @Override
    public void onCreate() {
        super.onCreate();
    }   // onCreate

    /**
     * A running save is left to finish. Otherwise the loader is marked CANCELLED directly and the
     * expander is cancelled, so work still on the worker thread can stop.
     */
    @Override
    public void onDestroy() {
        // If saving, let the save complete
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }   // if
        }   // if
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }   // if
        super.onDestroy();
    }   // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Radio192223_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request with no filename
                // still moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio192223_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Radio192223_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first: any one of the three signals gives
                    // CANCELLED_LOADING, even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, because the intent carries only the
                            // filename and receivers must get the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }   // if
                    } else {
                        // A null result with no cancellation sends NOT_LOADED with the status left
                        // by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }   // else
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }   // else
            } else if (Radio192223_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Copied into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through expansion.
                Playlist playlist = currentPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id that matches no resource, so callers must supply
                    // every one.
                    final int filesResId = intent.getIntExtra(Radio192223_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio192223_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Radio192223_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Radio192223_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio192223_PlaylistManager.EXTRA_FILENAME);
                    // Saves only when the extra is true and the filename is not empty. A null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Radio192223_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.format = playlist.format;
                                expander.basePath = playlist.basePath;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }   // if
                        }   // if
                    }   // else if

                    // A cancel that arrives during expansion takes priority over any playlist that
                    // was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries only its id.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio192223_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }   // if
                        // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }   // if
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }   // else
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }   // else
            } else if (Radio192223_PlaylistManager.ACTION_SAVE.equals(action)) {
                // If no current playlist exists, savePlaylist receives null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        Radio192223_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Radio192223_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // no-op - cancellation is handled by onStartCommand
            }   // else if
        }   // if
    }   // onHandleIntent

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the work in
     * progress instead of waiting behind it. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Radio192223_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation of anything still
                // running.
                stopSelf();
            }   // if
        }   // if
        return super.onStartCommand(intent, flags, startId);
    }   // onStartCommand
}
