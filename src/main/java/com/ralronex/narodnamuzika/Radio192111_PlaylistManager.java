/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast Intent. A caller starts the service with one of the ACTION_
 * constants plus extras, and onHandleIntent dispatches on that action. Each branch records a
 * PlaylistStatus through setStatus, which updates the in-memory field and commits the value to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from elsewhere. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save read as their input, so a load or setCurrentPlaylist must come first. A cancel
 * request skips the queue in onStartCommand and flags the running loader or expander from the main
 * thread.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Starts async tasks to load & expand playlists and save playlists to files.
 * 
 * The calling activity communicates with the service using an Intent that
 * specifies the action and data (if any) associated with the action.
 */
public class Radio192111_PlaylistManager extends IntentService {
    
    /**
     * Actions a caller sets on the starting Intent; onHandleIntent matches them with equals, so an
     * unknown action does nothing.
     */
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.SAVE";    
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to receivers. LOADED and SAVED carry EXTRA_FILENAME and EXPANDED
     * carries EXTRA_PLAYLIST_ID. NOT_LOADED and ERROR carry EXTRA_STATUS with the status name, so
     * a receiver can tell which step ended and why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager.broadcast.ERROR";
    
    /**
     * The four *_RES_ID extras are string-array resource ids read by the expand branch.
     * EXTRA_MAX_AGE_MILLISECS is read with getLongExtra, so an int stored under that key is not
     * picked up and the default applies.
     */
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    /**
     * The preferences file and key under which setStatus persists the status name; getStoredStatus
     * reads the same pair.
     */
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192111.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public static final int DEFAULT_MAX_AGE = 86400000; // number of millisecs in 24 hrs    
    
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * same-package code shares it through getCurrentPlaylist and setCurrentPlaylist. Load and
     * expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel. Each load or save replaces fileStore with
     * a new loader.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set. broadcastError and the NOT_LOADED broadcast send its
     * name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status;
    
    // needs to be set to true if cancel command is received, regardless of whether
    // or not fileStore and expander are instantiated and running or not
    private volatile boolean cancelled;
    
    /**
     * The name passed to super labels the worker thread. The status starts as UNKNOWN in memory
     * only, so getStoredStatus still returns the value stored by an earlier run until the first
     * setStatus.
     */
    public Radio192111_PlaylistManager() {
        super("Radio192111_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * May be null before any load, expand or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Performed asynchronously in onHandleIntent()
     * @param fileName the playlist file name
     * @param maxAge max age (in millisecs) of the stored playlist, ignored if not positive
     * @return the loaded playlist or null if it was not loaded
     */    
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, fileName);
                // A cancelled or failed loader yields null without touching the status, so it
                // stays at the caller's LOADING. onHandleIntent then picks between the cancel path
                // and NOT_LOADED.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    result = null;
                } else {
                    // Example: with maxAge 86400000 and a file stamped 25 hours earlier, age is
                    // 90000000, which is above maxAge, so the result is STALE and null. A
                    // timestamp later than now gives a negative age and is also STALE. A maxAge of
                    // 0 or less skips the check, so any age counts as FRESH.
                    long age = currentTime - fileStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // filePath not valid or file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException is caught first because it extends IOException. Any other
                // read error is logged and recorded as ERROR_LOADING, and the result stays null.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }            
        }
                        
        return result;
    }
    
    /**
     * @return stored PlaylistStatus if one exists, PlaylistStatus.UNKNOWN if not.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Starts at UNKNOWN, so a missing key or a null preferences object yields UNKNOWN.
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same file that setStatus writes, so any component holding a ContextWrapper
        // sees the last committed status, not just this service.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts both here and in isSaving, so both checks return true while an expansion
     * runs. Finished states such as FRESH or SAVED return false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
        
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Supplies the playlist that a later ACTION_EXPAND or ACTION_SAVE will use. It is kept only in
     * memory.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Performed asynchronously in onHandleIntent()
     * @param playlist to save, if null an error is broadcast and no saving is performed.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, fails before any loader is made.
        // setStatus runs before broadcastError because the broadcast sends the current status.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces fileStore, so a cancel arriving in
            // onStartCommand now targets this save.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    // save blocks this worker thread until it finishes or throws. SAVED is
                    // committed before the broadcast, so a receiver that checks getStoredStatus
                    // sees it.
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    // On a write failure the error is logged, the status becomes ERROR_SAVING and
                    // an ERROR broadcast goes out carrying the file name.
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * The field is updated first, then the value is written with commit(), which is synchronous
     * unlike apply(), so it is stored before this returns and before any broadcast that follows.
     * Each call overwrites the single STATUS_KEY entry.
     */
    private void setStatus(PlaylistStatus pl_status) {
        status = pl_status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, pl_status.name());
                editor.commit(); 
            }
        }
    }
    
    /**
     * Sends the current status name, which is how a receiver learns which step failed. The file
     * name and playlist id are added only when not null: expand errors pass the id, and load or
     * save errors pass the file name.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to complete; the loader is only
        // cancelled when not saving.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                // The loader is stopped by writing CANCELLED into its state field, the same way
                // onStartCommand does.
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }            
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();                
        }
        super.onDestroy();
    }
    
    /**
     * A cancel request is handled here, before it is queued, so that it
     * takes effect while a task is still running in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flag and the CANCELLED state are set while the
        // worker may still be blocked in load, save or expand. The worker checks them once that
        // call returns.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true; // indicates cancellation regardless of what async tasks are running
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;                
            }
            if (expander != null) {
                expander.cancel();                
            }
            stopSelf(); // only called if cancel command is received in onStartCommand()
        }  
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // this code will be executed asynchronously
        if (intent != null) {
            final String action = intent.getAction();
            // The status goes to LOADING, then loadPlaylist refines it to FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING. The request ends in a LOADED, NOT_LOADED or ERROR broadcast.
            if (ACTION_LOAD.equals(action)) {
                // Asynchronous loading
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE; 0 or a negative value accepts a
                // stored playlist of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE); 
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge); // blocks until it loads
                    // Checked after the blocking load returns, so a cancel that arrives during the
                    // read still yields CANCELLED_LOADING and discards any playlist that was read.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before sendBroadcast, so a receiver that calls
                                // getCurrentPlaylist finds the new playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);  
                            // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
                            // so the receiver can tell why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Asynchronous expansion
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on currentPlaylist. With none present, the outer else records
                // ERROR_EXPANDING and broadcasts without an id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String id = p.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that names no resource.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean autoSave = false;
                    // Saving after expansion needs EXTRA_SAVE_AFTER_EXPANDING set and a file name
                    // that is not the empty string.
                    if (!"".equals(fileName)) {
                        autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // A cancel received before this point skips building the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descId);
                                String[] trackTypes = res.getStringArray(typesId);
                                // Only id and name go through the constructor, so the other fields
                                // of the loaded playlist are set on the expander before expand
                                // runs on this worker thread.
                                expander.basePath = p.basePath;
                                expander.source = p.source;
                                expander.genre = p.genre;
                                expander.artist = p.artist;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }    
                        }
                    }

                    // A cancel during expansion takes priority over any result, and the built
                    // playlist is dropped. id was taken from p beforehand, so the error still
                    // names the playlist that was loaded.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            // On success currentPlaylist is replaced before the EXPANDED
                            // broadcast. An optional save then follows, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expanded;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(broadcast);                        
                            }

                            if (autoSave) {
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Asynchronous saving
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist p = currentPlaylist;
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
}
