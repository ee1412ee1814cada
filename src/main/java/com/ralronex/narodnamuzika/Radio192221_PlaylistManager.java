/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each incoming intent. Each step writes a PlaylistStatus to a
 * volatile field and to a private SharedPreferences file, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any context without the service instance. A loaded or
 * expanded playlist is published through the static currentPlaylist, which EXPAND and SAVE then
 * read, so those actions work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Results go out as broadcasts, and CANCEL is intercepted in onStartCommand so it can reach
 * a job already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192221_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing shown resets
     * it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader in use are kept in fields so onStartCommand and onDestroy can mark
     * them cancelled from another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Static so the playlist outlives each service instance, which an IntentService stops once its
     * queue is empty; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio192221_PlaylistManager() {
        super("Radio192221_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written; otherwise the stored enum name written by
     * setStatus is turned back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192221.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loaded and is fresh enough, otherwise null with the
     * reason left in status. For example, with maxAgeMillis of one day (86,400,000 ms) and a file
     * stamped 90,000,000 ms ago, the result is STALE and null; a future timestamp (negative age)
     * is also STALE, and a maxAgeMillis of zero or less skips the age check. On cancel or loader
     * failure no status is written, so it stays LOADING.
     */
    private Playlist loadPlaylist(final String path, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Sampled before the load, so time spent reading the file does not count toward
                // its age.
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, path);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Cancelled or failed - nothing to return.
                } else {
                    long lastModifiedAgeMillis = nowMillis - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it, then broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty name, or an IOException ends in ERROR_SAVING
     * and an ERROR broadcast. Replacing playlistFile lets a later CANCEL reach this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
    }

    /**
     * The field is set first because broadcastError reads this.status. commit writes
     * synchronously, so getStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192221.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; the filename and playlist id extras are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader still running or pending is cancelled unless the status is SAVING, which lets a
     * save finish. The expander is cancelled whenever it is still active.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one intent at a time, in arrival order; a null intent or an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the FILENAME extra and a max age that defaults to one day; a missing or
            // empty name fails at once with ERROR_LOADING.
            if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, through the shared flag or
                    // either worker's own state, and it overrides any result, so a loaded playlist
                    // is dropped.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader itself failed.
                        if (playlist == null) {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
                            intentNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentNotLoaded);
                        } else {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentLoaded);
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come from extras. With no current playlist it fails with
                // ERROR_EXPANDING and an ERROR broadcast that has neither extra.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String basePath = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING to be true and basePath not to be the
                    // empty string. A missing FILENAME leaves basePath null, which passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(basePath) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descrResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // Only the id and name go through the constructor; base path,
                                    // genre, artist and format are copied from the source
                                    // playlist.
                                    playlistExpander.basePath = playlist.basePath;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.format = playlist.format;

                                    // The four arrays are passed as they are; lining them up by
                                    // index is left to expand.
                                    expandedPlaylist = playlistExpander.
                                            expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander's own cancel state, set by CANCEL or onDestroy during expand,
                    // takes priority over a built result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so a later SAVE or EXPAND works
                                // on the expanded version.
                                currentPlaylist = expandedPlaylist;
                                intentLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(intentLoaded);
                            }
                            if (doSave) {
                                // Runs in the same job after the EXPANDED broadcast, so the status
                                // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, basePath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a job already
     * running on the worker thread. It sets the shared flag, marks the loader and the expander
     * cancelled, and stops the service. The intent is still handed to super, which queues it, and
     * onHandleIntent then takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192221.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
