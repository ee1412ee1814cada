/*
 * Runs playlist work on a background worker. LOAD reads a named playlist from storage and rejects
 * it when it is older than a maximum age. EXPAND builds a new playlist from the current one plus
 * four string-array resources, and can then save it. SAVE writes the current playlist under a file
 * name. Results go out as broadcasts that carry a file name, a playlist id or a status. Each
 * step's status is persisted to private SharedPreferences so the static helpers can query it from
 * any Context. The loaded or expanded playlist is kept in a static field shared with other code,
 * and CANCEL is acted on as soon as it arrives.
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
public class Radio192045_PlaylistManager extends IntentService {
    /**
     * Loader and expander of the current request; volatile because the worker thread assigns them
     * while onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it on success and SAVE
     * writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so once set it turns every
     * later LOAD or EXPAND handled by this instance into a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and the broadcasts read their
     * status extra from this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192045_PlaylistManager() {
        super("Radio192045_PlaylistManager");
    }


    /**
     * Returns the playlist stored under name, or null when the load is cancelled, fails, is too
     * old or the file is missing. maxAge is in milliseconds and is compared with the loader's
     * timestamp; on success the status becomes FRESH.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, name);
            // No status is set here, so it stays LOADING; onHandleIntent then reports either the
            // cancel or a not-loaded broadcast.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            // Example with the default one-day limit of 86,400,000 ms: a file stamped 25 hours ago
            // gives an age of 90,000,000, which exceeds the limit and marks it STALE. A timestamp
            // in the future gives a negative age and is also STALE.
            long age = now - playlistLoader.timestamp;
            //If maxAge is negative or zero, don't check the playlist age
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Writes playlist under name and broadcasts PLAYLIST_SAVED with the file name, or sets
     * ERROR_SAVING and broadcasts an error. A null playlist, or a null or empty name, fails at
     * once without touching storage.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
        // SAVING also keeps onDestroy from flagging this loader as cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        boolean success = true;
        try {
            playlistLoader.save(this, name);
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
        // The success broadcast is sent only when save returned without an IOException.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent okIntent = new Intent();
            okIntent.setAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            okIntent.addCategory(Intent.CATEGORY_DEFAULT);
            okIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", name);
            sendBroadcast(okIntent);
        }
    }


    /**
     * Persists the status under the key STATUS using commit, which writes synchronously, so a
     * later getStatus call sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192045.PlaylistManager", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", newStatus.name());
        editor.commit();
    }
    
    
    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been stored yet; setStatus
     * stores an enum name, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192045.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String s = sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(s);
        }
        return st;
    }


    /**
     * Sends an ERROR broadcast that carries the current status name; the file name and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFileName, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (expandedPlaylistId != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        }
        sendBroadcast(intent);
    }


    /**
     * These checks read the persisted status, not the in-memory field, so they report the last
     * step written by any instance, including one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist cuPl) {
        currentPlaylist = cuPl;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running loader is flagged as cancelled unless a save is in progress, so a
     * loader used for saving is left alone. A pending or running expander is cancelled in every
     * case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action; each
     * of LOAD, EXPAND and SAVE sets its status first.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String filename;
        Playlist loadedPlaylist;
        if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            long maxAge = intent.getLongExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name fails before any loading starts.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so a CANCEL that arrived mid-load wins over
            // any result, even a successfully loaded playlist.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result, such as a stale or missing file, is broadcast as PLAYLIST_NOT_LOADED
            // with the status left by loadPlaylist, for example STALE or NOT_FOUND.
            if (loadedPlaylist == null) {
                Intent okIntent = new Intent();
                okIntent.setAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                okIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                okIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(okIntent);
                return;
            }
            if (loadedPlaylist != null) {
                Intent okIntent = new Intent();
                okIntent.setAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_LOADED");
                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the shared current playlist before the success
                // broadcast is sent.
                currentPlaylist = loadedPlaylist;
                okIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(okIntent);
            }
            return;
        }
        if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveExpanded = false;
            loadedPlaylist = null;
            // Expansion works from the current playlist, so a LOAD or setCurrentPlaylist must come
            // first; without one it fails with ERROR_EXPANDING.
            final Playlist plToExpand = currentPlaylist;
            if (plToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = plToExpand.id;
            // An absent array id extra defaults to 0, which is not a valid resource id, so callers
            // must supply all four ids.
            final int filesArrayRes = intent.getIntExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayRes = intent.getIntExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayRes = intent.getIntExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayRes = intent.getIntExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename2 = intent.getStringExtra(
                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off. With no name extra at all the flag is still
            // read, and savePlaylist then handles the null name.
            if (!"".equals(filename2)) {
                saveExpanded = intent.getBooleanExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plToExpand.id);
                return;
            } else if (plToExpand != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The expander takes the current playlist's id and name, then copies its base
                    // path, format, genre and artist.
                    playlistExpander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
                    if (playlistExpander != null) {
                        final String[] filesArray = res.getStringArray(filesArrayRes);
                        final String[] titlesArray = res.getStringArray(titlesArrayRes);
                        final String[] descriptionsArray = res.getStringArray(descriptionsArrayRes);
                        final String[] trackTypesArray = res.getStringArray(trackTypesArrayRes);
                        playlistExpander.basePath = plToExpand.basePath;
                        playlistExpander.format = plToExpand.format;
                        playlistExpander.genre = plToExpand.genre;
                        playlistExpander.artist = plToExpand.artist;
                        // The arrays are passed in the order files, titles, descriptions, track
                        // types, and build yields the new playlist.
                        loadedPlaylist = playlistExpander.expand(
                                filesArray, 
                                titlesArray,
                                descriptionsArray, 
                                trackTypesArray).build();
                    }
                }
            }
            // A cancel during expansion discards the result and leaves currentPlaylist unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (loadedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (loadedPlaylist != null) {
                Intent okIntent = new Intent();
                okIntent.setAction("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one and its id is broadcast; the
                // optional save runs afterwards, so this broadcast goes out before the file is
                // written.
                currentPlaylist = loadedPlaylist;
                okIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                sendBroadcast(okIntent);
            }
            if (saveExpanded) {
                savePlaylist(loadedPlaylist, filename2);
            }
            return;
        }
        if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there is
            // none or the name is missing.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
        // Nothing is done here because onStartCommand has already acted on CANCEL on the main
        // thread before this queued intent is reached.
        if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL can interrupt work already running on the worker thread. It sets the cancelled flag,
     * marks the loader and cancels the expander, then calls stopSelf.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192045.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();      
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
