/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age. EXPAND builds a larger playlist from the loaded one plus four
 * string-array resources, and can save the result. SAVE writes the current playlist to a file.
 * Results go into the static currentPlaylist, which callers read through getPlaylist. Each step
 * writes its status to a private SharedPreferences entry that readStatus and the is* helpers
 * query, and each outcome is sent as a CATEGORY_DEFAULT broadcast. CANCEL is acted on at once in
 * onStartCommand on the main thread, while a job may still be running.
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

public class Radio192029_PlaylistManager extends IntentService {

    // Constants

    public static final String ACTION_CANCEL =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.action.SAVE";

    /**
     * Outcome broadcasts. BCAST_ERROR and BCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS.
     * BCAST_ERROR also carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when that value is
     * non-null.
     */
    public static final String BCAST_ERROR =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_EXPANDED =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_LOADED =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Defaults to 24*60*60*1000 = 86,400,000 ms, one day. A value of zero or less turns the
     * staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the file is then saved in the
     * same job, after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Stores PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
     */
    public static final String PREF_STATUS = "STATUS";
    public static final String PREFS_NAME =
        "com.ralronex.narodnamuzika.Radio192029.PlaylistManager";


    // Private stuff

    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Constructor

    public Radio192029_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Radio192029_PlaylistManager");
    }


    // Static methods

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns {@link PlaylistStatus#UNKNOWN} or the status that the
     * IntentService wrote into its private SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio192029_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored text must be a PlaylistStatus constant name, or valueOf throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here, and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled only when status is not SAVING, so a save that is in progress runs
     * on. The expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // NOTE: saving should not be canceled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillis);
                    // A null pl with no cancellation gives NOT_LOADED, with the status
                    // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader failed without an exception.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            final Playlist playlist = pl;
                            // All fine and we have a playlist object to broadcast
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set static variable
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // unable to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of currentPlaylist. With nothing loaded, the job ends with
                // ERROR_EXPANDING and an error broadcast that has no id.
                final Playlist basePlaylist = currentPlaylist;
                final String playlistId = basePlaylist == null ? null : basePlaylist.id;
                Playlist pl = null;
                if (basePlaylist != null) {
                    // The four ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so the sender must supply every one of them.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand playlist ...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the base playlist's id, name, basePath, format,
                            // genre and artist, then expands the four parallel arrays into the new
                            // playlist.
                            expander = (basePlaylist != null) ? new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name) : null;
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descr = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(trackTypesId);
                                expander.basePath = basePlaylist.basePath;
                                expander.format = basePlaylist.format;
                                expander.genre = basePlaylist.genre;
                                expander.artist = basePlaylist.artist;
                                pl = expander.expand(files, titles, descr, types).build();
                            }
                        }
                    }
                    // Checked after expand returns, because onStartCommand can cancel the expander
                    // from the main thread while it runs.
                    if (expander != null && expander.isCancelled()) {
                        // Canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        // Expanding done
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast event
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update static variable
                            currentPlaylist = pl;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(broadcast);
                        }
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Cancel all pending actions as well (in queue) by finishing the service immediately
            stopSelf();
        }
        // The CANCEL intent is queued too, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }


    // Private methods

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // All done, ensure the values are in place
                    boolean fileStale = false;
                    long age = now - (playlistFile.timestamp);
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The file is too old (or its time lies in the future)
                        fileStale = true;
                    }
                    if (fileStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistFile.getPlaylist(this);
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
        return pl;
    }

    /**
     * error stays true unless save returns normally. A null playlist, a null or empty filename, or
     * an IOException each give ERROR_SAVING and BCAST_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so onDestroy and onStartCommand act on this saver from now
            // on.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                // Broadcast event
                Intent broadcast = new Intent();
                broadcast.setAction(BCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows; readStatus in another component then sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(Radio192029_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so setStatus has to be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

}
