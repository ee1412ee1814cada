/*
 * Runs playlist work as an IntentService: LOAD reads a saved playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes a playlist to a file. Intents are handled
 * one at a time on the worker thread, and each result is announced by a broadcast. Every state
 * change goes through setStatus, which stores it in SharedPreferences so other components can
 * query it through the static is… helpers without binding. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so they need an earlier
 * successful LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, because queued intents would only reach it after the current job.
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

public class Radio192214_PlaylistManager extends IntentService {

    /**
     * Loader from the most recent load or save; volatile because onHandleIntent writes it on the
     * worker thread while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one CANCEL it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for broadcast extras and the onDestroy check;
     * setStatus keeps it equal to the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it lives on after this service instance is destroyed and is shared with every
     * caller of the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio192214_PlaylistManager() {
        super("Radio192214_PlaylistManager");
    }

    /**
     * Returns the playlist only if the loader was not cancelled, did not fail, and the file is
     * young enough; otherwise it returns null. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; on a cancelled or failed load without an exception it keeps whatever the
     * caller set (LOADING from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long fileMaxAge) {
        Playlist result = null;
        long now;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Time is taken before loading, so the time the load takes is not counted in the
                // file's age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // A max age of zero or less turns off the age check. Example: with a max age
                    // of 86,400,000 ms and a file saved two days ago, the age is 172,800,000,
                    // which is greater, so the file is STALE. A timestamp in the future gives a
                    // negative age and is also STALE.
                    if (fileMaxAge <=0 || (fileAge >= 0 && fileAge <= fileMaxAge)) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On a null playlist or a null or empty filename, or an IOException, it ends in ERROR_SAVING
     * and an ERROR broadcast. Otherwise it ends in SAVED and a PLAYLIST_SAVED broadcast; both
     * broadcasts carry the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            // SAVING must be set before the loader exists, because onDestroy leaves the loader
            // running while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Intent i = new Intent();
            i.setAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit() rather than apply(), so the value is on disk when the call returns and
     * readStatus in another component sees it at once. Every caller runs on the worker thread, so
     * the blocking write does not stall the UI.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192214.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the value is written with name(), so valueOf
     * reverses it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192214.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failing status first
     * and then call this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These helpers read the stored status rather than a live service. If the process dies
     * mid-job, they keep reporting LOADING, SAVING or EXPANDING until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked cancelled, by setting its state
            // directly. The expander below is stopped through its cancel() whatever the status is.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent incomingIntent) {
        if (incomingIntent != null) {
            final String action = incomingIntent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = incomingIntent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved file older than one day counts as stale.
                final long fileMaxAge = incomingIntent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, fileMaxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load; a failed one
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else { // unable to load
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra gives the reason (NOT_FOUND, STALE, ERROR_LOADING), or
                        // LOADING when the loader failed or was cancelled without throwing.
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename fails at once, without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so the same playlist is used for the whole expansion even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                Playlist p = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = incomingIntent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = incomingIntent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = incomingIntent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = incomingIntent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = incomingIntent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving is skipped for an empty filename. A missing (null) filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && incomingIntent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist takes its base path, genre, artist and format
                                // from the source playlist; only its tracks come from the resource
                                // arrays.
                                expander.basePath = playlist.basePath;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;
                                expander.format = playlist.format;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation wins over a result, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, and
                            // listeners get only its id and read it back through
                            // getCurrentPlaylist.
                            currentPlaylist = p;
                            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(i);
                        }
                        // The save comes after the EXPANDED broadcast, so listeners see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast has no filename and no playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, incomingIntent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued. That lets CANCEL reach
     * a job that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192214.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After the flags are set, stopSelf ends the service, and onDestroy cancels any
                // loader or expander that is still pending or running.
                stopSelf();
            }
        }
        // CANCEL is also passed on and queued, but onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
