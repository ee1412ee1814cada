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
 * An {@link IntentService} subclass that loads, expands and saves the playlist in the background.
 */
public class Radio192115_PlaylistManager extends IntentService {

    // The current playlist object.
    private static Playlist currentPlaylist;

    // Current status of the service, also stored in the SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader and expander.
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
     * thread, so both references are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL command and never reset, so once set every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the currently loaded playlist, if any.
     *
     * @return Returns the current playlist, or null if none has been loaded or expanded yet.
     */
    static Playlist getPlaylist() {
        // A static field shared by every instance of the service and by callers in the process; it
        // is replaced only after a successful load or expand, or through setPlaylist.
        return currentPlaylist;
    }

    /**
     * Returns the playlist status.
     *
     * @param context Context to use to obtain the playlist status from the SharedPreferences.
     * @return Returns the current status of the PlaylistManager service. Guaranteed to be non-null.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is read from SharedPreferences rather than the instance field, so callers
        // without a reference to the running service can still query it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192115.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string no longer matches an
            // enum constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Forces the current playlist to be the specified one.
     *
     * @param p Playlist object to set as the current. The object is not copied, so any changes done to this object outside
     *          of this method will be reflected in the member object as well.
     */
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Determines whether the main playlist has begun expanding.
     *
     * @param context Context to use to obtain the playlist status from the SharedPreferences.
     * @return Returns true iff the current status indicates that the playlist has began expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the main playlist is currently loading or expanding.
     *
     * @param context Context to use to obtain the playlist status from the SharedPreferences.
     * @return Returns true iff the current status indicates that the playlist is currently loading, or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return (status== PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the main playlist is currently saving or expanding.
     *
     * @param context Context to use to obtain the playlist status from the SharedPreferences.
     * @return Returns true iff the current status indicates that the playlist is currently saving, or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status== PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Default constructor. Creates the service.
     */
    public Radio192115_PlaylistManager() {
        // The name passed here names the worker thread of the IntentService.
        super("Radio192115_PlaylistManager");
    }

    /**
     * Loads a playlist from the specified file.
     *
     * @param filename      The name of the file to load the playlist from.
     * @param max_age_msecs The maximum number of milliseconds since the file was last modified and before load. Anything older is reported as stale.
     * @return Returns the loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long max_age_msecs) {
        Playlist result = null;
        // A new loader is created for every load and kept in the field so that onStartCommand and
        // onDestroy can cancel it.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Get current time for max age computation.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }

                // With now=10,000 and lastModified=4,000 the age is 6,000 ms; a modification time
                // in the future gives a negative age and is also treated as stale.
                long age = now - playlistFile.timestamp;

                // A max age of zero or less turns off the staleness check, so any existing file is
                // read.
                if (max_age_msecs > 0 && (age < 0 || age > max_age_msecs)) {
                    // A stale file is never read, so result stays null and the caller sends
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves the specified playlist into a file.
     *
     * @param playlist Playlist object to save to disk.
     * @param filename Destination filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips the save and goes straight to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);

                // Returns early so that the error status and broadcast below run only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the arguments are invalid or save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current playlist status to the SharedPreferences for external use.
     *
     * @param status Status value to save.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Must use the same preferences name and "STATUS" key that getStatus reads.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192115.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readers on other threads see the new status as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error-type broadcast to indicate that something bad has happened.
     *
     * @param filename   Filename, if applicable
     * @param playlistId Playlist ID, if applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must be called before this to report the right error.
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
     * Called just before the service is destroyed. Cancels any unfinished loading (unless saving) and expanding.
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish so the file is not left half written; loads and expands
        // are cancelled.
        if (status != PlaylistStatus.SAVING) {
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    // Load the playlist.
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast an error if loading was cancelled; otherwise report whether the playlist was loaded.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) { // Good final status.
                    if (playlist != null) {
                        // Assign the playlist to the current static playlist, and send a broadcast that the
                        // main playlist has been loaded and is ready for use.
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after a successful, uncancelled
                        // load.
                        currentPlaylist = playlist;
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist from the member variable.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String filename = "";

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing extra gives resource ID 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null and passes this empty-string test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylistAfterwards = (!"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Set up arrays to contain the expanded data.
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] track_types = res.getStringArray(trackTypesResId);

                                expander.basePath = playlist.basePath;
                                expander.format = playlist.format;
                                expander.genre = playlist.genre;
                                expander.artist = playlist.artist;

                                // The four arrays are passed to the expander together, so each one
                                // should hold one entry per track.
                                expandedPlaylist = expander.expand(urls, titles, descriptions, track_types).build();
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancelled expander takes priority over the result, so a partial expansion
                    // is never published.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                // Assign the playlist to the current static playlist, and send a broadcast that the
                                // extended playlist has been expanded, loaded and is ready for use.

                                Intent i = new Intent();
                                i.setAction("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one as the shared
                                // current playlist.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(i);
                            }

                            // If user requested to save the playlist, do it now.
                            if (savePlaylistAfterwards) {
                                // The save runs after the EXPANDED broadcast, so receivers may see
                                // the expanded playlist before the file is written.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called when the service receives a new command. Handles cancel requests immediately, then passes the command on
     * to the intent queue.
     *
     * @param intent  Intent describing the service command to process.
     * @param flags   Type of start request.
     * @param startId Unique integer representing this specific request to start.
     * @return Returns the mode of this service: whether it should continue until explicitly stopped or until relaunched.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192115.PlaylistManager.action.CANCEL".equals(action)) {
                // The work runs on a separate thread, so the flag and the cancel calls are made
                // here, on the main thread, to interrupt the command currently in progress.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Caller wants to stop the service as soon as possible. Stop intent handling and terminate service
                // now.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where nothing
        // happens.
        return super.onStartCommand(intent, flags, startId);
    }
}
