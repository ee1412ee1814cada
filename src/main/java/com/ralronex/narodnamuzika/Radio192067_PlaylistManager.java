/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The result is kept in a static current playlist, and each outcome is announced with a broadcast.
 * A load reads a stored playlist through a Playlist.PlaylistLoader and rejects it when it is too
 * old. An expand builds a new playlist from the current one plus four string-array resources and
 * can save it straight away. A save writes the current playlist to a file. Before each broadcast a
 * PlaylistStatus is recorded both in a volatile field and in shared preferences, so other
 * components can poll it through the static helpers. Cancel requests are acted on in
 * onStartCommand on the main thread, which marks the worker's loader and expander as cancelled.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192067_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras carry resource ids of string arrays used when expanding.
     * EXTRA_STATUS carries the PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    
    /**
     * PLAYLIST_LOADED and PLAYLIST_SAVED carry the filename and PLAYLIST_EXPANDED carries the
     * playlist id. ERROR carries the status name plus whichever of filename and id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192067.PlaylistManager.broadcast.ERROR";
    
    private static final String STATUS_NAME = "STATUS";
    
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and stays
     * readable through getCurrentPlaylist. Expand uses it as its source and save writes it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy, and on the
     * worker thread by onHandleIntent. cancelled is set by a cancel request and never cleared on
     * this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save so a cancel or onDestroy can mark it
     * cancelled; playlistExpander likewise holds the latest expander.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio192067_PlaylistManager() {
        super("Radio192067_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when the key was never written. writeStatus stores status.name(), so valueOf
     * maps it back to the same constant; a string naming no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192067.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_NAME)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Updates the in-memory status read by broadcastError and onDestroy, then persists it.
     * commit() writes synchronously, so a receiver calling readStatus after the following
     * broadcast already sees the new value.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192067.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These static queries read the persisted status, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Tags the error broadcast with the status in force at that moment, which shows which step
     * failed or was cancelled. filename and playlistId are added only when not null.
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
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Stop unfinished loading and expanding; a running save is left to finish.
        
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first; loadPlaylist then replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING. It leaves LOADING when the loader reports a failure
                // without throwing.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A value of
                // zero or less disables the age check in loadPlaylist.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is discarded. A cancel mark left on the expander by an
                    // earlier expand also counts here.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared source for later expand and
                            // save requests.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else { /* !(playlist != null) */
                        // Carries the status loadPlaylist left, for example STALE for an old file
                        // or NOT_FOUND for a missing one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else { /* filename == null || filename.equals("") */
                    // A null or empty filename is rejected before any loader is created.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds from currentPlaylist, so an earlier load or expand must have
                // set it. Otherwise ERROR_EXPANDING is broadcast with no filename or id.
                writeStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist source = currentPlaylist;
                
                if (source != null) {
                    String id = source.id;
                    
                    // Missing extras default to 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Needs both the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this request started ends it here, before
                    // anything is built.
                    if (cancelled) { 
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand or onDestroy on the main thread can cancel it while
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // The new playlist takes the source's base path, format, genre and
                                // artist. The four arrays are passed to expand in files, titles,
                                // descriptions, trackTypes order.
                                playlistExpander.basePath = source.basePath;
                                playlistExpander.format = source.format;
                                playlistExpander.genre = source.genre;
                                playlistExpander.artist = source.artist;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation takes precedence over a built playlist. id was captured from
                    // the source beforehand, so the error names the playlist that was being
                    // expanded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // savePlaylist moves status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else { /* !(playlist != null) */
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else { /* source == null */
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever currentPlaylist holds now; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before IntentService queues it
        // for the worker. This lets a cancel reach a load or expand that is already running.
        boolean cancel = false;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }
        
        if (cancel) {
            // The flag stops an expand that has not begun building and makes a load's result count
            // as cancelled. Unlike onDestroy, this marks the loader even while saving. stopSelf
            // then ends the service, which leads to onDestroy.
            cancelled = true;
            
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        
        // The cancel intent is still queued and reaches onHandleIntent, where ACTION_CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the loader finished without cancel or failure and its timestamp
     * is within the age limit. Every other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null; // null for return means "not loaded" 
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long current_time = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        // Example with the one-day default: a file stamped 90,000,000 ms before
                        // now has an age above 86,400,000 and is STALE. A timestamp later than now
                        // gives a negative age and is also STALE.
                        long age = current_time - playlistFile.timestamp;
                        if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
                            /* The playlist is older than the allowed maximum. We won't use it. */
                            /* result is already null, so we don't set it. */
                            writeStatus(PlaylistStatus.STALE);
                        } else {
                            result = playlistFile.getPlaylist(this);
                            writeStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException leads to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savingFailed = false;
        
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Kept in playlistFile; onDestroy skips marking it cancelled while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    savingFailed = true;
                    e.printStackTrace();
                }
            } else /* playlistFile == null */ {
                return;
            }
        } else { /* playlist == null || filename == null || filename.equals("") */
            savingFailed = true;
        }

        if (savingFailed) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
