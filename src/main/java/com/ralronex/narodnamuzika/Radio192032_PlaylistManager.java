/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The loaded or expanded playlist is kept in a static field
 * that callers read through getCurrentPlaylist. Each status change is also written to shared
 * preferences, so other components can poll it through readStatus and the is... helpers. EXPAND
 * and SAVE both act on that stored playlist, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is handled in onStartCommand on the main thread, which sets a flag and cancels the active
 * loader or expander while the worker is still busy.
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
public class Radio192032_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each call; volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it before their success
     * broadcast.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value, used for broadcast extras and by onDestroy to
     * tell whether a save is under way.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so once set this instance
     * reports later LOAD and EXPAND requests as cancelled.
     */
    private volatile boolean cancelled;

    public Radio192032_PlaylistManager() {
        super("Radio192032_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IO error. The age is
     * measured from a time taken before the read. With maxAgeMillis of one day (86,400,000 ms) and
     * a file stamped 90,000,000 ms earlier, the result is STALE and null. A timestamp in the
     * future also counts as stale, and a maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                storage.load(this, filename);
                // Status is left unchanged here, so a cancelled or failed read keeps the caller's
                // LOADING.
                if(storage.isCancelled() || storage.hasFailed())
                    return null;
                long fileAgeMillis = nowMillis - storage.timestamp;
                if(maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is only built once the age check has passed.
                playlist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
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
     * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus
     * as enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192032.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS"))
                res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Skips straight to ERROR_SAVING when the playlist is null or the filename is null or empty.
     * On success it broadcasts PLAYLIST_SAVED and returns, so the error path below is reached only
     * on those inputs or on an IOException.
     */
    private void savePlaylist(Playlist what, String filename) {
        if (what != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(what);

            if (storage == null)
                return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192032.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name as an extra, so callers set the error status before calling; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the field, so they can be called from any
     * context without a service instance.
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

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled during SAVING, so a save already running can complete; a
        // pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && storage != null) {
            if(storage.isPending() || storage.isRunning())
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so a bad request briefly shows
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    boolean loaded = playlist != null;

                    // A result is reported only if neither the flag, the loader nor the expander
                    // shows a cancellation; otherwise CANCELLED_LOADING replaces whatever
                    // loadPlaylist set.
                    if(!cancelled && (storage == null || !storage.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loaded) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // set before notifying so that receivers find the new playlist
                                setCurrentPlaylist(playlist);
                                intent1.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent1);
                            }
                        }
                        else {
                            // The status extra carries loadPlaylist's reason, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
                            // without throwing.
                            Intent intent1 = new Intent();
                            intent1.setAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the stored playlist, so a prior LOAD or setCurrentPlaylist
                // must have supplied one.
                Playlist what = currentPlaylist;
                if (what != null) {
                    String expanderId = what.id;

                    // Each of the four array resource IDs is passed to getStringArray below, so
                    // all four must be supplied.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so save can be true; savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;

                    // Cancellation is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, what.id);
                        return;
                    }
                    else if (what != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(what.id,
                                    what.name);

                            if (expander != null) {
                                String[] audios = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // The expander is built from id and name only, so the artist is
                                // copied over separately.
                                expander.artist = what.artist;

                                // The four arrays are passed to expand as parallel lists, and
                                // build produces the playlist that replaces the stored one.
                                expanded = expander.expand(audios, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // expander won't be null in any practical situation
                    if(expander != null && expander.isCancelled()) {
                        // Cancellation takes precedence even when expand returned a result, so a
                        // cancelled expansion is never stored or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanderId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            setCurrentPlaylist(expanded);
                            intent1.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(intent1);
                        }
                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expanderId);
                    }
                } else {
                    // can't expand a null playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist means no id, so both extras are left out.
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is stored; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
        // expander while the worker is still busy with them, rather than waiting its turn.
        if (intent != null && "com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
