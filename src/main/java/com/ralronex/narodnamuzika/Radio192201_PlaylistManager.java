/*
 * Loads, expands and saves one Playlist on the IntentService worker thread, which handles queued
 * intents one at a time, and reports each outcome by broadcast. onHandleIntent dispatches on the
 * action. LOAD reads a file through a Playlist.PlaylistLoader and checks its age; EXPAND builds a
 * new playlist from four string-array resources plus the fields of the currently loaded playlist;
 * SAVE writes the loaded playlist. The loaded playlist lives in a static field shared across
 * service instances, and every status change is mirrored to SharedPreferences for the static query
 * helpers. Cancellation arrives through onStartCommand on the main thread, so it can reach the
 * loader and expander while the worker is still busy.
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

public class Radio192201_PlaylistManager extends IntentService {
    
    /**
     * Actions read by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
     * filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * When absent, LOAD uses 24*60*60*1000 = 86,400,000 ms (one day); zero or a negative value
     * turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays used by EXPAND; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not empty; savePlaylist still rejects a null name with
     * ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key holding the last status as an enum constant name.
     */
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192201.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; other classes read and replace it
     * through the accessors below.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
     * on the worker thread, replaces these objects.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus keeps it and the persisted value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and not cleared afterwards in this class, so later LOAD and EXPAND
     * work in the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio192201_PlaylistManager() {
        super("Radio192201_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These read the persisted status rather than a service instance, so any component with a
     * context can ask, even with no service running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored string always comes from name() in
     * setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is stopped by writing
        // its state field directly, and the expander by its cancel().
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because this runs on the main thread while the worker may be
        // blocked in a long load or expansion; the intent still goes to super, so it is queued and
        // later ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, millisecs);
                    // A playlist that loaded anyway is discarded once any cancellation was raised,
                    // and CANCELLED_LOADING is reported instead.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result covers STALE, NOT_FOUND and IO errors; NOT_LOADED carries
                        // the status so receivers can tell these apart. If the loader failed
                        // without throwing, the status is still LOADING.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers
                                // calling getLoadedPlaylist see the new playlist.
                                setLoadedPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that was already loaded or expanded; without one,
                // ERROR_EXPANDING is broadcast with neither filename nor id.
                final Playlist originalPlaylist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    final String originalFilename = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // A cancel that arrived before expansion started ends the request at once,
                    // reporting the original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is assigned to the field before the long expand call,
                            // so a concurrent cancel can reach it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
    
                            if (expander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise, including for the default
                                // 0.
                                final String[] albumNames = res.getStringArray(filesResId);
                                final String[] trackNames = res.getStringArray(titlesResId);
                                final String[] trackDetails = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
    
                                // The expanded playlist inherits these four fields from the
                                // original; id and name go through the constructor.
                                expander.basePath = originalPlaylist.basePath;
                                expander.genre = originalPlaylist.genre;
                                expander.artist = originalPlaylist.artist;
                                expander.format = originalPlaylist.format;
    
                                expandedPlaylist = expander.expand(albumNames, trackNames, trackDetails, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so an expansion cancelled midway is reported
                    // as cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalFilename);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalFilename);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers hear
                            // of it.
                            setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread, so one EXPAND intent can move
                        // the status EXPANDED, SAVING, then SAVED or ERROR_SAVING, with two
                        // broadcasts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, newFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently loaded; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, newFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.  Cancel was already set in onStartCommand().
            }

        }
    }

    /**
     * Age is now minus the file's stored timestamp. With maxAge 86,400,000 and a timestamp
     * 90,000,000 ms old, the age exceeds the limit, so the status is STALE and null is returned. A
     * negative age, meaning a timestamp in the future, is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it
        // mid-load.
        storage = new Playlist.PlaylistLoader();
        
        if (storage != null) {
            try {
                // Time is taken before loading, so the time spent reading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long playlistAge = now - storage.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Invalid input and IOException both fall through to the shared ERROR_SAVING path at the end;
     * only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing storage lets a cancel reach this writer, while onDestroy leaves it alone
            // because the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field is set first. commit() writes synchronously, so the static query helpers
     * see the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the current status, so callers set the failure status first; the filename and id extras
     * are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
