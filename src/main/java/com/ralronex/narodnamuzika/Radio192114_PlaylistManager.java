/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and discards it when it is older than a maximum age, EXPAND builds a larger playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records its status both in a volatile field and in private SharedPreferences, so
 * the static helpers can answer from any component holding a ContextWrapper. A loaded or expanded
 * playlist replaces the static current playlist, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Results go out as broadcasts, and CANCEL is acted on in onStartCommand.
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

public class Radio192114_PlaylistManager extends IntentService {
    
    /**
     * Last status this instance set. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the running load or save. onDestroy and onStartCommand mark it CANCELLED from the
     * main thread while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL in onStartCommand. LOAD checks it after loading, and EXPAND checks it
     * before reading resources.
     */
    private volatile boolean cancelled;
    
    public Radio192114_PlaylistManager() {
        super("Radio192114_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. A load that the
     * loader reports as cancelled or failed returns null without changing status. A pruneAfterXMS
     * of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long pruneAfterXMS) {
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the playlist's age.
                long startMS = System.currentTimeMillis();
                playlistStore.load(this, filename);
                
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age of the stored playlist. With the default one-day limit of 86,400,000 ms,
                    // a playlist stamped 25 hours earlier gives 90,000,000 ms and is STALE. A
                    // timestamp in the future gives a negative age and is STALE too.
                    long deltaMS = startMS - playlistStore.timestamp;
                    
                    if (pruneAfterXMS > 0 && (deltaMS < 0 || deltaMS > pruneAfterXMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    Playlist playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return null;
    }
    
    /**
     * Reads the status written by setStatus, or returns UNKNOWN when none was ever stored. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192114.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING and an
     * ERROR broadcast. On success the status becomes SAVED and PLAYLIST_SAVED carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader exists, so onDestroy, which checks for SAVING,
            // leaves this loader's state alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    
                    // We don't broadcast an error in case of success
                    return;
                } catch (IOException e) {
                    // An IOException falls through to the error status and broadcast below.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        
        // Write to shared preferences that error saving playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192114.PlaylistManager", Context.MODE_PRIVATE);
        
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status field, adding the filename or playlist id
     * only when one is given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True only while the stored status says a LOAD or EXPAND is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy. Any other pending or running
        // loader is marked cancelled, and so is an active expander.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day when the caller gives no MAX_AGE_MILLISECS
                // extra.
                long pruneAfterXMS = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, pruneAfterXMS);
                    
                    // This test runs first, so a cancelled load reports CANCELLED_LOADING even
                    // though loadPlaylist returned null. An expander cancelled during an earlier
                    // EXPAND also counts.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the one that EXPAND and SAVE work on, and
                        // the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean savePlaylist = false;
                // Takes a snapshot of the static playlist, so a setCurrentPlaylist call from
                // another thread cannot swap it mid-expansion.
                final Playlist toExpand = currentPlaylist;
                
                if (toExpand != null) {
                    final String playlistId = toExpand.id;
                    // Each resource id defaults to 0 when absent, and getStringArray rejects 0
                    // with Resources.NotFoundException, so callers must pass all four ids.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING still applies.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits its base path, format, genre and
                                // source from the current one.
                                expander.basePath = toExpand.basePath;
                                expander.format = toExpand.format;
                                expander.genre = toExpand.genre;
                                expander.source = toExpand.source;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked before the result, so a cancel during expand wins
                    // even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving runs only after EXPANDED is broadcast and the new playlist is
                        // current, and it then replaces the status with SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.CANCEL".equals(action)) {
                // Service will get destroyed, so no need for a custom broadcast
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent works through its queue
     * one intent at a time. Handling CANCEL here lets it take effect during a running LOAD or
     * EXPAND. super.onStartCommand still queues the CANCEL intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192114.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Ends the service, so onDestroy runs and cancels whatever is still pending or
                // running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
