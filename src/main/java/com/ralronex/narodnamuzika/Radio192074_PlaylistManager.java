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
 * An {@link IntentService} that loads, expands and saves playlists. Each action is requested with an
 * {@link Intent} and performed on the service's worker thread. A CANCEL action stops the ongoing action.
 * Upon completion of an action, a broadcast {@link Intent} is sent.
 * <p>The current status of the service is kept in {@link SharedPreferences}.</p>
 */
public class Radio192074_PlaylistManager extends IntentService {

    /** The current playlist, as last loaded, expanded or set. */
    private static Playlist currentPlaylist = null;

    /** Flag that indicates whether the current operation is cancelled. */
    private volatile boolean cancelled;
    /** The last loader used by this service to load or save a playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** The last expander used by this service to expand a playlist. */
    private volatile Playlist.PlaylistExpander expander;
    /** Variable used to keep track of the current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor for {@link IntentService} subclass.
     */
    public Radio192074_PlaylistManager() {
            // The name is used for the worker thread and only shows up in thread dumps and
            // debugging.
            super("Radio192074_PlaylistManager");
    }

    /**
     * Returns the current playlist of this service.
     * @return the current playlist of this service.
     */
    static Playlist getCurrentPlaylist() {
            // The field is static, so its value outlives any single service instance and is shared
            // by every caller in the process.
            return currentPlaylist;
    }

    @Override
    public void onCreate() {
            super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If there is any ongoing operation, try to cancel it now...
            if (status != PlaylistStatus.SAVING) {
                    if (loader != null) {
                            if (loader.isPending() || loader.isRunning()) {
                                    // Setting the state field directly is how a load is told to
                                    // stop, which matches what the CANCEL handling does.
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
     * The actual work is done here, called by the Android framework in a separate worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                    final String action = intent.getAction();
                    // Every action runs in order on the single worker thread, so a LOAD queued
                    // behind an EXPAND waits for the expansion to finish.
                    if ("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.LOAD".equals(action)) {
                            saveStatus(PlaylistStatus.LOADING);
                            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                            // The maximum age defaults to 86400000 ms, which is 24 hours. A value
                            // of zero or less turns the age check off in loadPlaylist.
                            long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                            // The status is set to ERROR_LOADING before broadcastError runs,
                            // because the error broadcast reports the current status.
                            if (filename == null || "".equals(filename)) {
                                    saveStatus(PlaylistStatus.ERROR_LOADING);
                                    broadcastError(filename, null);
                                    return;
                            }
                            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                            // A cancel can arrive from onStartCommand while the load runs, so the
                            // flag, the loader and the expander are all checked before any result
                            // is published.
                            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                                    if (playlist != null) {
                                            if (playlist != null) {
                                                    final Intent broadcast = new Intent();
                                                    broadcast.setAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // The current playlist is replaced only on a
                                                    // successful, uncancelled load. A failed or stale
                                                    // load keeps the previous one.
                                                    Radio192074_PlaylistManager.currentPlaylist = playlist;
                                                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                                    sendBroadcast(broadcast);
                                            }
                                    } else {
                                            final Intent broadcast = new Intent();
                                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                            // This status holds what loadPlaylist recorded, such
                                            // as STALE, NOT_FOUND or ERROR_LOADING, so receivers
                                            // can tell why nothing was loaded.
                                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                            sendBroadcast(broadcast);
                                    }
                            } else {
                                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                            }
                    } else if ("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.EXPAND".equals(action)) {
                            saveStatus(PlaylistStatus.EXPANDING);
                            Playlist expandedPlaylist = null;
                            // The shared playlist is copied into a local once, so a concurrent
                            // setCurrentPlaylist cannot change it partway through the expansion.
                            final Playlist basePlaylist = currentPlaylist; 
                            if (basePlaylist != null) {
                                    final String testUID = basePlaylist.id;
                                    // A missing extra gives 0, and 0 is not a valid resource id,
                                    // so getStringArray would throw.
                                    final int fileNamesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                                    // A null filename passes this check. In that case savePlaylist
                                    // rejects it later and reports ERROR_SAVING.
                                    final boolean saveExpandedPlaylist =
                                            !"".equals(filename) && // If we don't have a valid filename,
                                            // then saving the expanded playlist would be a waste of time anyway...
                                            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                                    final Playlist.PlaylistExpander expand;
                                    if (cancelled) {
                                            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                            broadcastError(null, basePlaylist.id);
                                            return;
                                    } else if (basePlaylist != null) {
                                            final Resources res = getResources();
                                            if (res != null) {
                                                    // The expander is kept in the field so that CANCEL
                                                    // and onDestroy can reach it while expand() is
                                                    // running.
                                                    expand = this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                                    if (expand != null) {
                                                            final String[] files = res.getStringArray(fileNamesResId);
                                                            final String[] titles = res.getStringArray(titlesResId);
                                                            final String[] descriptions = res.getStringArray(descriptionsResId);
                                                            final String[] types = res.getStringArray(trackTypesResId);
                                                            expand.basePath = basePlaylist.basePath;
                                                            expand.format = basePlaylist.format;
                                                            expand.genre = basePlaylist.genre;
                                                            expand.artist = basePlaylist.artist;
                                                            expandedPlaylist = expand.expand(files, titles, descriptions, types).build();
                                                    }
                                            }
                                    }
                                    // Playlist expansion has completed...
                                    if (expander != null && expander.isCancelled()) {
                                            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                            broadcastError(null, testUID);
                                    } else if (expandedPlaylist != null) {
                                            // Expansion was successful so we broadcast PLAYLIST_EXPANDED event.
                                            saveStatus(PlaylistStatus.EXPANDED);
                                            if (expandedPlaylist != null) {
                                                    final Intent broadcast = new Intent();
                                                    broadcast.setAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // The expanded playlist becomes the current one
                                                    // before any optional save, and that save writes
                                                    // this same object.
                                                    Radio192074_PlaylistManager.currentPlaylist = expandedPlaylist;
                                                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                                    sendBroadcast(broadcast);
                                            }
                                            // If the caller also requested that the playlist be saved automatically
                                            // after expansion, we do that now...
                                            if (saveExpandedPlaylist) {
                                                    savePlaylist(expandedPlaylist, filename);
                                            }
                                    } else {
                                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                                            broadcastError(null, testUID);
                                    }
                            } else {
                                    // There is no current playlist to expand. Load one or call
                                    // setCurrentPlaylist before sending EXPAND.
                                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, null);
                            }
                    } else if ("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.SAVE".equals(action)) {
                            saveStatus(PlaylistStatus.SAVING);
                            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                            // SAVE always writes whatever playlist is current at the moment it is
                            // handled.
                            savePlaylist(currentPlaylist, filename);
                    } else if ("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.CANCEL".equals(action)) {
                            // Handled by onStartCommand() before onHandleIntent() is called
                    }
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                    final String action = intent.getAction();
                    // This runs on the main thread, unlike onHandleIntent, so a cancel can take
                    // effect while the worker thread is busy.
                    if ("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.action.CANCEL".equals(action)) {
                            // We are cancelled, so we don't want to wait for the
                            // current asynchronous operation to complete...
                            cancelled = true;
                            // ...so we "force" the current load operation to quit
                            // by setting the loader's state to cancelled
                            if (loader != null) {
                                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                            }
                            if (expander != null) {
                                    expander.cancel();
                            }
                            // The intent is still passed to super below, so a CANCEL also gets
                            // queued for onHandleIntent, where it does nothing.
                            stopSelf();
                    }
            }
            // The superclass queues the intent for the worker thread. Skipping this call would
            // drop LOAD, EXPAND and SAVE requests.
            return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
            Playlist playlist = null;
            // The loader is stored in the field, so a CANCEL can mark it cancelled while load()
            // blocks.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                    try {
                            // The time is taken before loading, so the time spent reading does not
                            // count toward the file's age.
                            long now = System.currentTimeMillis();
                            loader.load(this, filename);
                            if (loader.isCancelled() || loader.hasFailed()) {
                                    playlist = null;
                            } else {
                                    long age = now - loader.timestamp;
                                    // A negative age means the timestamp is in the future, and
                                    // that is also treated as stale. For example, with the default
                                    // limit, a file saved 25 hours ago is stale.
                                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                                            saveStatus(PlaylistStatus.STALE);
                                            playlist = null;
                                    } else {
                                            playlist = loader.getPlaylist(this);
                                            saveStatus(PlaylistStatus.FRESH);
                                    }
                            }
                    } catch (FileNotFoundException e) {
                            saveStatus(PlaylistStatus.NOT_FOUND);
                    } catch (IOException e) {
                            e.printStackTrace();
                            saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
            }
            return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
            if (playlist == null || filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
            }
            saveStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field too, so a later cancel targets the save.
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                    return;
            }
            try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
            } catch (IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
            }
    }

    private void saveStatus(PlaylistStatus status) {
            // The field is set before the write, so broadcastError, which reads the field, reports
            // this status.
            this.status = status;
            final SharedPreferences repo = getSharedPreferences("com.ralronex.narodnamuzika.Radio192074.PlaylistManager", Context.MODE_PRIVATE);
            if (repo != null) {
                    final SharedPreferences.Editor editor = repo.edit();
                    if (editor != null) {
                            editor.putString("STATUS", status.name());
                            // commit() writes synchronously, so other components that read the
                            // status right after a broadcast see the new value.
                            editor.commit();
                    }
            }
    }

    private void broadcastError(String filename, String playlistId) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.ralronex.narodnamuzika.Radio192074.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            sendBroadcast(broadcast);
    }

    /**
     * Checks whether the playlist manager is currently expanding a playlist.
     * @param context the execution context
     * @return true if the manager is currently expanding a playlist; false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
            return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is currently loading or expanding a playlist.
     * @param context the execution context
     * @return true if the manager is currently loading or expanding a playlist; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
            final PlaylistStatus status = loadStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlist manager is currently saving or expanding a playlist.
     * @param context the execution context
     * @return true if the manager is currently saving or expanding a playlist; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
            final PlaylistStatus status = loadStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            final SharedPreferences repo = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192074.PlaylistManager", Context.MODE_PRIVATE);
            if (repo != null && repo.contains("STATUS")) {
                    // valueOf throws if the stored name is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(repo.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return status;
    }

    /**
     * Explicitly sets the current playlist. This can be used to hand over an in-memory playlist
     * to the playlist manager without loading it from a file.
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
            Radio192074_PlaylistManager.currentPlaylist = playlist;
    }
}
