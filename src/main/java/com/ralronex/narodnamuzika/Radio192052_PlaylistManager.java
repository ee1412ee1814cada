/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by broadcast. The latest status is held in a field and also persisted to
 * private shared preferences under STATUS, so the static helpers can read it from any component. A
 * playlist that loads or expands successfully becomes the static current playlist, which the
 * expand and save actions then read, so a load or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which sets a flag and stops the loader
 * and expander that the worker thread checks.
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
public class Radio192052_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is set by a successful load or expand or
     * by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread; playlistStore is replaced on every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value written by updateStatus; its name goes into error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so later load and expand
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are missing; otherwise parses the
     * stored enum name, so it reflects the last updateStatus call from any instance.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper ctx) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192052.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) return retval;
        String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        retval = PlaylistStatus.valueOf(statusName);
        return retval;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    // Is PlaylistManager currently either loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStoredStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStoredStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to the superclass labels the worker thread that runs onHandleIntent.
     */
    public Radio192052_PlaylistManager() {
        super("Radio192052_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled by setting its state field directly, while the expander has a cancel
     * method; pending work is stopped as well as running work.
     */
    @Override
    public void onDestroy() {
        // (Saving is not cancelled while it's in progress.)
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string; each
     * branch writes a status first so the static helpers see the work as soon as it starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a value of zero or less turns off the age check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once; the error broadcast then has
                // ERROR_LOADING and carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns because a CANCEL can arrive on the main thread
                    // while loadPlaylist runs; any cancellation outweighs a loaded result.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast goes out so receivers can fetch it
                            // with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; the STATUS extra gives the
                        // reason, such as STALE for a file older than maxAge, NOT_FOUND or
                        // ERROR_LOADING, and it stays LOADING if the loader reported failure
                        // without an exception.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so without a prior load or
                // setCurrentPlaylist it fails with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each extra names a string-array resource; a missing extra yields 0.
                final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs both the flag and a non-empty filename; a null
                // filename passes this test and is then rejected in savePlaylist with
                // ERROR_SAVING.
                final boolean saveToFile = !"".equals(filename) &&
                        intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = playlist != null ? getResources() : null;
                    if (res != null) {
                        // The expander takes the id and name, then basePath, format, genre and
                        // artist, so the result keeps the source playlist's metadata; expand
                        // consumes the four arrays and build produces the new Playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.basePath = playlist.basePath;
                            expander.format = playlist.format;
                            expander.genre = playlist.genre;
                            expander.artist = playlist.artist;
                            playlist = expander.expand(files, titles, descrs, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Cancellation is tested before success so a cancelled expansion is reported as
                // such even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The expanded playlist replaces the current one before the broadcast, and
                    // only then is it optionally saved, so a failed save still leaves the
                    // expansion in effect while the status moves on through SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveToFile) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist; the save uses whatever
                // playlist is current at this moment.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.CANCEL".equals(action)) {
                // Intercepting cancelling in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
     * running on the worker thread instead of waiting behind it; the CANCEL intent still goes to
     * super and is queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After this, onDestroy repeats the cancellation for any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first for this instance's broadcasts; commit writes synchronously, so a
     * readStoredStatus that follows sees the new value at once.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192052.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh enough, otherwise null with the reason
     * left in status; the new loader goes into playlistStore before loading so a CANCEL can reach
     * it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before loading, so age is measured from when the request began.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // The loader can fail or be cancelled while it is opening the file; either way
                // nothing is returned.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                long ageMillis = currentTime - playlistStore.timestamp;
                // With maxAge at one day (86,400,000 ms), a file saved 90,000,000 ms ago is STALE;
                // a negative age, meaning a timestamp in the future, is also STALE.
                if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces playlistStore and writes it out, emitting
     * PLAYLIST_SAVED on success or an error broadcast with ERROR_SAVING on bad input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Written before the loader is created so onDestroy leaves this save running.
        updateStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the shared ERROR action carrying the current status name; filename and playlist id
     * extras are added only when non-null, so receivers learn the cause from STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.ralronex.narodnamuzika.Radio192052.PlaylistManager.broadcast.ERROR");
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
}
