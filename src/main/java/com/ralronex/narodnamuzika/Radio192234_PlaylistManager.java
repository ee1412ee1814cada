/*
 * A background IntentService that loads, expands and saves a Playlist in answer to LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome by broadcast. onHandleIntent runs each queued
 * intent on the service's worker thread. It passes LOAD to loadPlaylist and SAVE to savePlaylist,
 * and for EXPAND it builds a new playlist from four resource string arrays. The result lives in
 * the static currentPlaylist, which EXPAND and SAVE read, so a playlist must be loaded or set
 * before either can succeed. Every status change goes through setStatus, which also writes it to
 * private shared preferences, so the static getStatus, isLoading, isExpanding and isSaving can
 * read it from any ContextWrapper. CANCEL takes effect in onStartCommand on the calling thread, so
 * it can reach work that is already running.
 */
package com.ralronex.narodnamuzika;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192234_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader of the load or save in progress; volatile because onStartCommand and onDestroy read
     * and cancel it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the latest EXPAND request, kept in a volatile field for the same cross-thread
     * cancellation as store.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status last passed to setStatus; broadcasts read this copy, while the
     * static queries read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192234_PlaylistManager() {
        super("Radio192234_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the playlist from filename and returns it only when the load finished and its stored
     * timestamp is young enough; otherwise it returns null. Along the way it records FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. On cancellation or a reported failure it returns null without
     * touching the status, which leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return playlist;
        }
        try {
            long t0 = System.currentTimeMillis();
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                return playlist;
            }
            // Age of the stored playlist in milliseconds, measured from the moment the load began:
            // t0 of 1,000,000 and a timestamp of 900,000 give 100,000.
            long t = t0 - store.timestamp;
            // A maxAge of zero or less turns the age check off. Otherwise the age must lie in
            // 0..maxAge, so 100,000 passes the one-day default of 86,400,000. A timestamp later
            // than t0 gives a negative age and counts as stale.
            if (maxAge <= 0L || t >= 0 && t <= maxAge) {
                playlist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
                // STALE.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException, or this
            // clause would be unreachable and fail to compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status from the service's private preferences, so any component can poll
     * it without binding to the service; returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192234.PlaylistManager",
                        Activity.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String state = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(state);
            }
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that a following EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, stops here with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes to SAVING and then either to SAVED, with a
     * PLAYLIST_SAVED broadcast carrying the filename, or to ERROR_SAVING with an error broadcast
     * when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field so a CANCEL can reach it; onDestroy leaves it alone while
        // the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then commits the name to preferences; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences("com.ralronex.narodnamuzika.Radio192234.PlaylistManager",
                        Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first;
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus st = getStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, which fits an EXPAND request that may finish by calling
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus st = getStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked CANCELLED unless a save is in progress, so a
        // write already under way is not cut off; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs each queued intent on the worker thread, one at a time, and picks the branch from the
     * action; CANCEL does its work in onStartCommand, so its branch here is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so that isLoading is true for the whole request, including the
                // empty-filename failure path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL wins even when a
                    // playlist came back.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist; when none is loaded, the else branch below reports
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = Radio192234_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Resource ids of the four string arrays read below; each defaults to 0 when
                    // its extra is missing.
                    int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so CANCEL or onDestroy can cancel it
                            // mid-expansion; it gets the base playlist's id and name here, and its
                            // basePath, format, genre and artist below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] types = resources.getStringArray(trackTypeResId);
                                expander.basePath = playlist.basePath;
                                expander.format = playlist.format;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;
                                // expand takes the arrays in the order files, titles,
                                // descriptions, types, and build yields the new playlist.
                                expanded =
                                        expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before saving, so receivers and a
                        // later SAVE both see the expanded playlist.
                        currentPlaylist = expanded;
                        loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(loadedIntent);

                        // Runs in the same worker call after the EXPANDED broadcast and moves the
                        // status on to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever getCurrentPlaylist holds; when it holds nothing, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent joins the worker queue,
     * which is how CANCEL reaches work that is already running. It raises the flag, cancels the
     * loader and the expander, and stops the service. The intent still goes to the superclass, so
     * it is queued as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192234.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
