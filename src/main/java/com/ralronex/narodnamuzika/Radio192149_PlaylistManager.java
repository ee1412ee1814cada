package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through broadcasts.
 */
public class Radio192149_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcastError reads it, so it must be set before any
     * error broadcast.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and callers without locking; LOAD and EXPAND replace it before
     * broadcasting, so receivers see the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Loads playlists from and saves playlists to files. This is a member in
     * order to allow cancelling of loading / saving actions.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A utility for expanding playlists using individual track information from
     * resources of the current {@code Context}.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on a failed, cancelled, missing or stale load; only a fresh load yields a
     * playlist. A cancelled or failed loader leaves the status untouched, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // allocate
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // the time of the load start, compared later with the
                // 'saved' time stored in the loader
                long loadStartMillisecs = System.currentTimeMillis();
                // use the service to perform the load
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // load was not aborted, so we can return the loaded playlist

                    // the load age so that it can be examined
                    long age = loadStartMillisecs - loader.timestamp;

                    // A maxAgeMillisecs of zero or less disables the age check. A negative age
                    // means the saved time is after the load start, and such a file is treated as
                    // stale too.
                    if (maxAgeMillisecs > 0
                            && (age < 0
                                || age > maxAgeMillisecs)) {
                        // the playlist loaded is considered too old, so
                        // do not reuse it (return null)
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist is not considered too old, so we can reuse it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported apart from other I/O errors, so callers can tell
                // "nothing saved yet" from a failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without binding to
     * the service. Gives UNKNOWN if nothing was stored; valueOf throws on a stored name that is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper projectEnv) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = projectEnv.getSharedPreferences("com.ralronex.narodnamuzika.Radio192149.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String fnCached = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(fnCached);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper projectEnv) {
        PlaylistStatus status = getStatus(projectEnv);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper projectEnv) {
        PlaylistStatus status = getStatus(projectEnv);
        // EXPANDING counts as both loading and saving, because an expand may end in a save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper projectEnv) {
        PlaylistStatus status = getStatus(projectEnv);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist is reported as ERROR_SAVING with an error
     * broadcast, and no file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // allocate a PlaylistLoader and use it to save the playlist
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Written with commit() rather than apply() so the new status is stored before any following
     * broadcast is sent and receivers read it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // also physically set it in the persistent storage
        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192149.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // store the status name so that other components can query it
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistTitle) {
        // broadcast the error with the status code
        Intent errIntent = new Intent();
        errIntent.setAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistTitle != null) {
            errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);
        }
        sendBroadcast(errIntent);
    }

    public Radio192149_PlaylistManager() {
        super("Radio192149_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not left half written; loads are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // do not cancel the loader during playlist saving;
            // otherwise, if it is busy, mark it as cancelled
            if (loader != null
                    && (loader.isRunning()
                        || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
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
            if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.LOAD".equals(action)) {
                // load a playlist from a file
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

                // Defaults to one day: 24 * 3600 * 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000l);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // try to load the playlist file requested
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load, because a CANCEL may have arrived on the main thread
                // while the worker was loading.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {

                        // broadcast the loaded playlist

                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the current playlist before broadcasting
                        currentPlaylist = playlist;
                        resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                }
                else {
                    // broadcast the fact that the playlist could not be loaded;
                    // the current playlist is left as is

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing was loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistTitle = currentPlaylist.id;
                // Each resource id defaults to 0 when the extra is absent; getStringArray would
                // then throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // A missing FILENAME extra is null, which passes this check; savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlistExpanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistTitle);
                    return;
                } else if (currentPlaylist != null) {
                    // get the resources of the current context
                    Resources resources = getResources();
                    if (resources != null) {
                        // allocate the PlaylistExpander and use it
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name
                        );
                        if (expander != null) {

                            // read all track data arrays from the resources

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(typesResId);

                            // pass the current playlist data as a basis for the expanding to the
                            // expander's fields
                            expander.artist = currentPlaylist.artist;
                            expander.basePath = currentPlaylist.basePath;
                            expander.genre = currentPlaylist.genre;
                            expander.format = currentPlaylist.format;

                            playlistExpanded = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A CANCEL during expand takes precedence over a result, and nothing is saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistTitle);
                    return;
                }
                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlistExpanded != null) {
                        // broadcast the expanded playlist

                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the current playlist before broadcasting
                        Radio192149_PlaylistManager.currentPlaylist = playlistExpanded;
                        resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                        sendBroadcast(resultIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistTitle);
                    return;
                }

                // persist the expanded playlist if requested

                if (saveAfterExpanding) {
                    savePlaylist(playlistExpanded, filename);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist to a file
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saves the shared static playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before queuing, so CANCEL takes effect at once instead of waiting
     * behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.ralronex.narodnamuzika.Radio192149.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // cancel loading / saving
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service once the queue drains, and onDestroy then cancels any loader or
            // expander still busy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
