/*
 * Runs playlist work on a background worker: LOAD reads a saved playlist file and rejects it when
 * it is older than an allowed age, EXPAND fills the current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist to a file. A successful load or expansion is
 * kept in a static field that other code reads and replaces through the static accessors. Each
 * step's status is stored both in a field and in shared preferences, so the static query methods
 * can read it from any context. Every outcome is announced by a broadcast. A CANCEL request is
 * acted on when it arrives and marks the running loader and expander as cancelled instead of
 * waiting in the queue.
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

public class Radio192166_PlaylistManager
extends IntentService {
    /**
     * Shared by all instances and threads: set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and used as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Loader of the current load or save, kept in a field so onDestroy and a CANCEL request can
     * mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Expander of the current EXPAND request, kept so a CANCEL request or onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last value given to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL request in onStartCommand and never cleared by this instance; the
     * worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    
    public Radio192166_PlaylistManager() {
        super("Radio192166_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the saved playlist, or null when the file is missing, unreadable, too old, or the
     * loader was cancelled or failed. It records NOT_FOUND, ERROR_LOADING, STALE or FRESH; after a
     * cancelled or failed load the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        fileStore = new Playlist.PlaylistLoader();
        
        if (fileStore != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long lastModified = fileStore.timestamp;
                    // Example: with the default maximum of 86,400,000 ms, a file written
                    // 90,000,000 ms ago is stale, while one written 3,600,000 ms ago is used.
                    long modifiedAgo = (now - lastModified);
                    
                    // a saved playlist older than the allowed age is not used
                    if (maxAgeMs > 0 && (modifiedAgo < 0 || modifiedAgo > maxAgeMs)) {
                        // A negative age, meaning a timestamp later than now, also counts as
                        // stale; a maxAgeMs of zero or less skips the age check entirely.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileStore.getPlaylist(this);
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
        
        return p;
    }
    
    /**
     * Reads the status last committed by any instance, or UNKNOWN when nothing was stored; the
     * stored text is converted with valueOf and so must be a PlaylistStatus constant name, as
     * setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences(
            "com.ralronex.narodnamuzika.Radio192166.PlaylistManager", Context.MODE_PRIVATE);
        
        if (settings != null && settings.contains("STATUS")) {
            String enumName = settings.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name());
            pmStatus = PlaylistStatus.valueOf(enumName);
        }
        
        return pmStatus;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * A null playlist or a null or empty filename becomes ERROR_SAVING without touching the file.
     * Otherwise the status moves to SAVING, then to SAVED on success, or to ERROR_SAVING with an
     * error broadcast when writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistLoader(playlist);
        
        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries the filename, so receivers can tell which file was
                // written.
                Intent intent = new Intent();
                intent.setAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field and synchronously commits the enum name to the preferences file that
     * readStatus reads, so the static queries see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus pmStatus) {
        status = pmStatus;
        SharedPreferences settings = getSharedPreferences(
            "com.ralronex.narodnamuzika.Radio192166.PlaylistManager", Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString("STATUS", pmStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra tells receivers which step failed or was cancelled; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.ERROR");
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
    
    /**
     * These queries read the persisted status, so they return the last step any instance recorded,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // saving is never cancelled
        if (status != PlaylistStatus.SAVING) {
            // A running or pending load is flagged cancelled only when the status is not SAVING,
            // so a save in progress is left to finish.
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // The expander is cancelled whenever it is still running or pending, whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, one day.
                final long maxAgeMs = intent.getLongExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMs);
                    
                    // Cancellation is checked after loading, so a playlist that was read
                    // successfully is still discarded, and CANCELLED_LOADING is broadcast, if a
                    // CANCEL request arrived meanwhile.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published to the shared field before the LOADED
                                // broadcast is sent, so receivers can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = p;
                                i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // A null result without cancellation sends the reason in the status
                            // extra: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader
                            // failed internally.
                            Intent i = new Intent();
                            i.setAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that a previous LOAD or setCurrentPlaylist left;
                // with none, ERROR_EXPANDING is broadcast without an id.
                Playlist p = currentPlaylist;
                
                if (p != null) {
                    final String playlistId = p.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent, and
                    // all four must name string-array resources.
                    final int filesResId = intent.getIntExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion, but a missing one does
                    // not; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfter = ("".equals(filename) ? false :
                        intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // An early CANCEL is caught before any resources are read and returns without
                    // changing the shared playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // The expander starts from the current playlist's id and name and
                                // copies its base path, format, genre and artist, so the result
                                // keeps these settings.
                                expander.basePath = p.basePath;
                                expander.format = p.format;
                                expander.genre = p.genre;
                                expander.artist = p.artist;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }
                    
                    // A cancelled expander gives CANCELLED_EXPANDING even when it returned a
                    // playlist; a null expander means expansion never started, so only p decides
                    // the outcome.
                    if (expander == null || !expander.isCancelled()) {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast and before any save.
                                currentPlaylist = p;
                                i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                sendBroadcast(i);
                            }
                            
                            if (saveAfter) {
                                // Saving runs on the same worker thread, so the status moves on
                                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING before
                                // the next queued intent.
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is currently shared; savePlaylist sets SAVING
                // again and reports a null playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so a CANCEL reaches the work in progress instead of waiting behind it; the
     * CANCEL intent is still passed on, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // still running or pending.
            stopSelf();
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
