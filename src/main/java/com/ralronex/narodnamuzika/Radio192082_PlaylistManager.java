/*
 * Runs playlist work (load from a file, expand with resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each outcome by broadcast. The loaded or
 * expanded playlist lives in a static field that outlives the service, so EXPAND and SAVE act on
 * whatever an earlier LOAD or setCurrentPlaylist stored there. Every step records a PlaylistStatus
 * in both a volatile field and private shared preferences, which lets other components poll
 * progress through the static readStatus helpers. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag and cancel the loader or expander while onHandleIntent is still busy with
 * an earlier intent.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192082_PlaylistManager extends IntentService {
    /**
     * Replaced on each load or save. The main thread reads it in onStartCommand and onDestroy,
     * which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError copies it into the STATUS extra,
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by CANCEL in onStartCommand. Nothing shown clears it, so every later
     * LOAD or EXPAND handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist survives the service stopping once its queue is empty, and later
     * EXPAND or SAVE intents can find it.
     */
    private static Playlist currentPlaylist;

    public Radio192082_PlaylistManager() {
        super("Radio192082_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and its age fits.
     * Otherwise it returns null and the status tells why. If the loader cancels or fails without
     * throwing, the status stays at the LOADING set by the caller. Example: with maxAgeMillis
     * 86400000 and a file timestamp two days old, the age is 172800000, which is greater than the
     * limit, so the status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age means the stored timestamp lies in the future, and that is
                    // also treated as stale. A maxAgeMillis of 0 or less skips the age check.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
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

        return newPlaylist;
    }

    /**
     * Reads the status from preferences, so any context can query it without the service running.
     * Returns UNKNOWN if the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192082.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String s = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Success sends PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name,
     * or an IOException falls through to ERROR_SAVING plus an error broadcast. For example, SAVE
     * with no current playlist ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFileName);

                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(broadcastIntent);

                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so readStatus
     * sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192082.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status first.
     * The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While the status is SAVING, the loader is left running, so a save in progress is not
     * cancelled. A load is cancelled by setting the loader's state directly.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect right away rather than waiting behind the current work. The intent still goes to
        // super and reaches onHandleIntent, where CANCEL does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent is expected to have an {@link Intent#getAction() action}
     *               and a set of extras depending on the action used, e.g.
     *               for the LOAD action the FILENAME extra, set to a
     *               non-blank string representing the name of the playlist
     *               file to load, and the MAX_AGE_MILLISECS extra (86400000,
     *               a day, if missing), where a positive value marks the
     *               playlist as stale instead of loading it if the file age
     *               reported in the playlist file is greater than that, and
     *               0 or a negative value means any age is fine.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so even an invalid request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

                // The default is 24 * 3600 * 1000L = 86400000 ms, one day.
                long maxPlaylistAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist newPlaylist = loadPlaylistFile(playlistFileName, maxPlaylistAge);
                    // NOTE: cancelled or expanding flags may be set from another running thread at this point
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader cancelled or failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // need the current playlist to expand
                Playlist currentPlaylist = Radio192082_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource id extra defaults to 0.
                    int filesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME is not excluded by this test. savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistFileName)
                            && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;

                    // The cancel flag is checked before any resources are read. The early return
                    // skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the id and name here. Base path, format, genre and
                            // artist are copied next, so the expanded playlist keeps those
                            // attributes of the current one.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.basePath = currentPlaylist.basePath;
                                expander.format = currentPlaylist.format;
                                expander.genre = currentPlaylist.genre;
                                expander.artist = currentPlaylist.artist;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // NOTE: expander variable could be null at this point
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // get the expanded one.
                            Radio192082_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist, which also handles a null
                // playlist or file name.
                setStatus(PlaylistStatus.SAVING);

                // need the current playlist to be saved
                Playlist currentPlaylist = Radio192082_PlaylistManager.currentPlaylist;
                String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, playlistFileName);
            } else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
