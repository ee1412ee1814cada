/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and records progress as a status name in private shared
 * preferences so other components can poll it through the static readers. LOAD reads a file
 * through a PlaylistLoader and keeps the result in the static loadedPlaylist only when it is young
 * enough. EXPAND rebuilds that static playlist from four string-array resources and can then save
 * it, and SAVE writes the static playlist to a file. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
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

public class Radio192046_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and with other classes; set by a successful LOAD or EXPAND
     * or through setLoadedPlaylist, and used as the input of both EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds whichever loader or saver was created last.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, mirrored to preferences by setStatus; the STATUS extra of
     * every error and not-loaded broadcast is read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192046_PlaylistManager() {
        super("Radio192046_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeds and its age is within maxAge, otherwise
     * null; a maxAge of zero or less turns the age check off. Example: maxAge of one day
     * (86,400,000 ms) and a file stamped 90,000,000 ms ago gives STALE and null. A timestamp in
     * the future makes the age negative and is also treated as STALE. A cancelled or failed load
     * leaves the status the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192046.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
     * broadcast, as does an IOException; success returns early so that path is skipped.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage lets CANCEL reach the saver, while onDestroy leaves it alone as
            // long as the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT); 
                playlistSaved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a receiver that calls readStatus after any following
     * broadcast sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.ralronex.narodnamuzika.Radio192046.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is the current status, so callers set the status before calling; file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(error);
    }
    
    /**
     * These static queries read the persisted status, so they work from any component without a
     * service instance, and reflect only the last status recorded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));        
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not flagged while SAVING, so a write in progress is not
        // interrupted; a loader used for loading is.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // A missing extra gives a maximum age of one day.
                final long maxFileAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxFileAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null); 
                    } else if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			notLoaded.addCategory(Intent.CATEGORY_DEFAULT); 
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                        // LOADING when the loader failed without throwing.
                        notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoaded);
                    } else if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			loaded.addCategory(Intent.CATEGORY_DEFAULT); 
                        // Stored before the broadcast so receivers can fetch it with
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        loaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loaded);
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    // Captured before the local playlist is replaced or nulled, so the error
                    // broadcasts below can still name it.
                    final String playlistId = playlist.id; 
                    // Each of the four extras must name a string-array resource; a missing one
                    // yields 0, for which getStringArray throws Resources.NotFoundException.
                    final int fileNamesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // True only when the save flag is set and the file name is not empty; a null
                    // name still passes and ends in ERROR_SAVING inside savePlaylist.
                    final boolean below = (!"".equals(fileName)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id); 
                        return;
                    } else if (playlist != null) {
                        Resources rs = getResources();
                        if (rs != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileNames = rs.getStringArray(fileNamesResId);
                                String[] titles = rs.getStringArray(titlesResId);
                                String[] descriptions = rs.getStringArray(descriptionsResId);
                                String[] trackTypes = rs.getStringArray(trackTypesResId);
                                // Copies playlist-level fields so the rebuilt playlist keeps them;
                                // the static playlist stays unchanged until expansion succeeds.
                                expander.basePath = playlist.basePath;
                                expander.format = playlist.format;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            } else 
                                playlist = null;  
                        } else
                            playlist = null; 
                    } 
                    // Cancellation is checked before the null result, so a cancelled expansion is
                    // not reported as an error in expanding.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); 
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); 
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expanded = new Intent();
                        expanded.setAction("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			expanded.addCategory(Intent.CATEGORY_DEFAULT); 
                        loadedPlaylist = playlist;
                        expanded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expanded);
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (below)
                            savePlaylist(playlist, fileName);
                    }
                } else {
                    // With no loaded playlist the error broadcast carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the request is queued, so CANCEL reaches a request the worker
     * is still running; the volatile flags make it visible there at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.ralronex.narodnamuzika.Radio192046.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
