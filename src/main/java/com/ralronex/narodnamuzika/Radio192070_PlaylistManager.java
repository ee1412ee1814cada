/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. A LOAD reads a saved bundle and keeps it as the
 * shared current playlist only if it is fresh enough. An EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and can go on to a save. A SAVE writes the current
 * playlist. Each step records a PlaylistStatus both in a field and in private preferences, so
 * other components can check progress through the static status helpers.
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

public class Radio192070_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through the static accessors. This service replaces
     * it only after a successful load or expansion, so a failed one leaves the previous playlist
     * in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status written by setStatus. It is volatile because onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save. onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo = null;

    /**
     * Expander of the latest expansion. A later LOAD also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set by a CANCEL in onStartCommand. The LOAD and EXPAND branches check it before publishing
     * results.
     */
    private volatile boolean cancelled = false;

    public Radio192070_PlaylistManager() {
        super("Radio192070_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so the answer reflects the last stored value even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers without a service instance read the status. With no STATUS key yet it returns
     * UNKNOWN. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192070.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any check, so an empty filename also passes through it
                // before ERROR_LOADING is set.
                setStatus(PlaylistStatus.LOADING);
                String bundleFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // default: one day max age
                long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if ((bundleFileName != null) && !"".equals(bundleFileName)) {
                    Playlist loaded = loadPlaylist(bundleFileName, maxAge);
                    // Results are dropped if the service was cancelled, the loader was cancelled,
                    // or an expander left from an earlier EXPAND was cancelled. Any of these gives
                    // CANCELLED_LOADING and an ERROR broadcast instead.
                    if (!cancelled && !((playlistIo != null) && playlistIo.isCancelled())
                            && !((playlistExpander != null) && playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            // send a broadcast to notify others that the playlist is loaded
                            if (loaded != null) {
                                Intent notification = new Intent();
                                notification.setAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notification.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a non-null playlist that passed the age check becomes the
                                // shared current playlist.
                                currentPlaylist = loaded;
                                notification.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", bundleFileName);
                                sendBroadcast(notification);
                            }
                        } else {
                            // send a broadcast to notify others that the playlist is not loaded
                            Intent error = new Intent();
                            error.setAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE when the file was older than maxAge or NOT_FOUND when it was
                            // missing.
                            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", bundleFileName);
                            sendBroadcast(error);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(bundleFileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(bundleFileName, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works from a snapshot of the shared playlist, so a
                // setCurrentPlaylist call made meanwhile doesn't change its input.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String id = existingPlaylist.id;
                    // The four resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for 0, so callers must pass all four.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    // resource id of the array of track titles
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    // resource id of the array of track descriptions
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    // resource id of the array of track types
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String bundleFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // The save flag is read only when the filename isn't empty. A null filename
                    // still reads it, and savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(bundleFileName)) {
                        save = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    if (!cancelled) {
                        if (existingPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the existing playlist's id, name, base path,
                                // format, artist and genre. build() then turns the expanded
                                // resource arrays into a new playlist.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        existingPlaylist.id, existingPlaylist.name);
                                if (playlistExpander != null) {
                                    playlistExpander.basePath = existingPlaylist.basePath;
                                    playlistExpander.format = existingPlaylist.format;
                                    playlistExpander.artist = existingPlaylist.artist;
                                    playlistExpander.genre = existingPlaylist.genre;
                                    playlist =
                                            playlistExpander.expand(
                                                    res.getStringArray(filesResId),
                                                    res.getStringArray(titlesResId),
                                                    res.getStringArray(descriptionsResId),
                                                    res.getStringArray(trackTypesResId)).build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before any work started: nothing is built, and the method
                        // returns without reaching the result checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    // A cancellation during expand takes precedence over any playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent notification = new Intent();
                            notification.setAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notification.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(notification);
                        }
                        // The expanded playlist is published before saving, so PLAYLIST_EXPANDED
                        // is broadcast even if the save then fails.
                        if (save) {
                            savePlaylist(playlist, bundleFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.SAVE".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is at this moment. If none is loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, bundleFileName);
            } else if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles queued intents one at a time, so a CANCEL queued behind a long
            // load would wait. It is acted on here, on the main thread, as soon as it arrives, and
            // the volatile fields let the worker see it.
            if ("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // cancel an unfinished load, save or expansion
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent is still handed to super below, so it is queued as well, and
                // onHandleIntent then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the named bundle into a fresh loader kept in playlistIo, so a CANCEL can reach it. It
     * returns a playlist only when the load succeeds and the file's timestamp is within the
     * allowed age, and otherwise returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String fileName, final long MAX_AGE_MILLISECS) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before loading, so time spent loading doesn't count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, fileName);
                // A cancelled or failed load sets no status here, leaving the caller's LOADING in
                // place, and returns null.
                if (!(playlistIo.isCancelled() || playlistIo.hasFailed())) {
                    long age = now - playlistIo.timestamp;
                    // A maxAge of zero or less turns the age check off. With the default one day
                    // (86,400,000 ms) and a timestamp two hours old, age is 7,200,000 and the file
                    // counts as FRESH. A timestamp ahead of the clock gives a negative age and
                    // counts as STALE.
                    if ((MAX_AGE_MILLISECS <= 0) || ((age >= 0) && (age <= MAX_AGE_MILLISECS))) {
                        playlist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale file is read but not turned into a playlist, so null is
                        // returned.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader kept in playlistIo and writes it under the given name.
     * Success broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty name,
     * or an IOException gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String bundleFileName) {
        if ((playlist != null) && (bundleFileName != null) && !"".equals(bundleFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, bundleFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent notification = new Intent();
                    notification.setAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                            bundleFileName);
                    sendBroadcast(notification);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(bundleFileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(bundleFileName, null);
        }
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, so receivers can tell which
     * step failed. The filename and playlist id extras are added only when given, so receivers
     * must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.ralronex.narodnamuzika.Radio192070.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * Updates the field and persists the name under STATUS. commit writes synchronously on the
     * calling thread, so the static getters see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192070.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
}
