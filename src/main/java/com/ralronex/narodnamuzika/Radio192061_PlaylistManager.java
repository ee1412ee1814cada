/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept as a status name in private shared
 * preferences, so other components can poll it through readStatus and the is…Expanding helpers
 * without binding to the service. A loaded or expanded playlist is held in a static field that
 * EXPAND and SAVE read, so one of those must succeed, or setCurrentPlaylist must be called, before
 * they can work. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander while the worker is still busy.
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

public class Radio192061_PlaylistManager extends IntentService {

    /**
     * Each action picks a branch in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.action.CANCEL";

    /**
     * Request extras; EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written into outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * BROADCAST_ERROR carries the status name at the moment of failure, so receivers can tell
     * which step failed.
     */
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192061.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives a single service instance; successful LOAD and EXPAND
     * replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the LOAD and EXPAND branches check it before reporting a result.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio192061_PlaylistManager() {
        super("Radio192061_PlaylistManager");
    }


    /** Loads playlist file; returns null if it is missing, too old or could not be read. */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so a slow read does not add to the measured age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or failure, null is returned without a new status, so the status stays
            // LOADING as set by the LOAD branch.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            final long age = now - loader.timestamp;
            // A maxAge of zero or less turns the age check off. Example: with the default 86400000
            // ms, a file stamped 2 hours ago has age 7200000 and is FRESH; a timestamp in the
            // future gives a negative age and counts as STALE.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
            }
            else {
                updateStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /** Reads the last status stored in shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Static so any component can read progress; UNKNOWN is returned when no status has been
        // stored yet.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192061.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return res;
        }
        // Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
        // PlaylistStatus constant.
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves playlist to the given file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input records ERROR_SAVING and broadcasts an error without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader so saving uses the loader's file format; this also
        // replaces the loader field, which onDestroy leaves alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            // Broadcast that playlist was successfully saved.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus value) {
        // Both the field and the preference are updated; commit() writes synchronously, so
        // readStatus elsewhere sees the new value once this returns.
        status = value;
        final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192061.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        ed.putString("STATUS", value.name());
        ed.commit();
    }

    /**
     * Uses the current status field, so callers set the failure status first; a null filename or
     * playlistId is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * These helpers read the stored status rather than the instance field, so they answer
     * correctly from outside the service.
     */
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

    @Override
    public void onDestroy() {
        // If saving, allow the current save operation to complete.
        // Else, cancel a currently running load operation.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A running expansion is always cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the IntentService worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored first so isLoadingOrExpanding is true for the whole request,
            // argument checks included.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel during loading wins over the result: even a loaded playlist is dropped and
            // CANCELLED_LOADING is sent through BROADCAST_ERROR.
            if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // EXTRA_STATUS holds the status from loadPlaylist: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader failed without throwing.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            }
            else {
                if (playlist != null) {
                    // Broadcast that playlist was loaded.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast so receivers can fetch it at
                    // once with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist of the last successful load or expand; without
            // one it fails at once with ERROR_EXPANDING.
            final Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String playlistId = playlistToExpand.id;
            // Each extra is a string-array resource id; getStringArray throws
            // Resources.NotFoundException for an id it cannot find, such as the default 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes here
            // and is later rejected by savePlaylist with ERROR_SAVING.
            final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else if (playlistToExpand != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The id and name go through the constructor and the other metadata through
                    // fields, so the expanded playlist keeps the original's identity; the arrays
                    // are passed in the order files, titles, descriptions, track types.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        // Prepare playlist resources for expansion
                        final String[] filesArr = res.getStringArray(filesResId),
                                titlesArr = res.getStringArray(titlesResId),
                                descriptionsArr = res.getStringArray(descriptionsResId),
                                trackTypesArr = res.getStringArray(trackTypesResId);
                        expander.source = playlistToExpand.source;
                        expander.genre = playlistToExpand.genre;
                        expander.artist = playlistToExpand.artist;
                        expander.format = playlistToExpand.format;
                        expandedPlaylist = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                    }
                }
            }
            // A cancel during expansion is checked before the result, so a built playlist is still
            // dropped.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                updateStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    // Broadcast that playlist was expanded.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with LOAD, the static field is set before broadcasting, and EXPANDED is
                    // sent before any save, so receivers learn of it even if the save then fails.
                    setCurrentPlaylist(expandedPlaylist);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(resultIntent);
                }
                if (saveExpanded) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            // SAVE writes the static current playlist; if none is held, savePlaylist records
            // ERROR_SAVING and broadcasts an error.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can cancel a request the
        // worker is still running; the intent still goes to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel all loading/expanding tasks, if any.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
