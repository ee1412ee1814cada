/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent dispatching on the intent action. Each step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any context, even after the service has stopped. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later SAVE and EXPAND requests read. Each outcome is announced by
 * a broadcast carrying the file name, the playlist id or the status. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the work in progress instead of waiting behind
 * it in the queue.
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

public class Radio192031_PlaylistManager extends IntentService {
    /**
     * Shared across the process through getCurrentPlaylist and setCurrentPlaylist; in this class
     * it is replaced only by a successful load or expansion, and it is the playlist that SAVE and
     * EXPAND operate on.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread creates these helpers while onStartCommand and onDestroy
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value last committed to preferences; broadcastError reads this field, so the
     * status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets the flag, so once CANCEL arrives, any LOAD or EXPAND this
     * instance still handles reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio192031_PlaylistManager() {
        super("Radio192031_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preference file and key must match the ones setStatus writes, or readers only ever
        // see UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both this check and isLoadingOrExpanding, because an expansion
     * can be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist that a later SAVE or EXPAND request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.CANCEL".equals(action)) {
                // Setting the flag before touching the helpers means a request that has not yet
                // created its loader or expander still sees the cancel when onHandleIntent checks
                // it.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included; onHandleIntent then ignores CANCEL because
        // the work was already done here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            // Only a loader that is pending or running is marked cancelled, so a finished loader
            // keeps the state it ended with.
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The field is set first so a broadcast that follows reports the new value; commit writes
     * synchronously, so a readStatus call right after returns the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers must cope with missing extras, because the file name and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty name, gives ERROR_SAVING without creating a loader.
     * Otherwise a new loader wrapping the playlist replaces playlistStorage, and because status is
     * SAVING, onDestroy leaves it running. Success gives SAVED plus a PLAYLIST_SAVED broadcast and
     * returns early. An IOException falls through to ERROR_SAVING. Other exceptions are not
     * caught.
     */
    private void savePlaylist(Playlist playlist, String localFileName) {
        if (playlist == null || localFileName == null || "".equals(localFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, localFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", localFileName);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(localFileName, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the name is checked, so a missing or empty name
                // moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String localFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The default limit is one day; a value of zero or less turns the age check in
                // loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (localFileName == null || "".equals(localFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFileName, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns a playlist only when the data was fresh.
                    Playlist loadedPlaylist = loadPlaylist(localFileName, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading just as
                    // CANCEL arrived is dropped and currentPlaylist stays unchanged.
                    if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(localFileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is installed before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees it; the status stays FRESH.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", localFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", localFileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist; when there is none, it ends with
                // ERROR_EXPANDING and an error broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra defaults to 0, which names no resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String localFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving, but a null name passes this test, so
                    // savePlaylist later reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(localFileName) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlistExpanded = null;
                    // A cancel that came before the expander exists ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Storing the expander in the field lets CANCEL and onDestroy stop it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the playlist's settings over to the expanded playlist
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.source = playlist.source;
                                playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it built, so a partial playlist
                    // never replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast; if saving
                            // follows, savePlaylist then moves the status from EXPANDED to SAVING
                            // and then SAVED or ERROR_SAVING.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, localFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.SAVE".equals(action)) {
                // Saving works on currentPlaylist; if there is none, savePlaylist turns this
                // SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String localFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, localFileName);
            } else if ("com.ralronex.narodnamuzika.Radio192031.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A new loader per call replaces playlistStorage so it can be cancelled. The method returns
     * null when the file is stale, missing or unreadable, and also when the loader reports
     * cancellation or failure, in which case the status stays LOADING.
     */
    private Playlist loadPlaylist(String localFileName, long maxAgeMillisecs) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The start time is taken before loading so the time spent reading does not add to
                // the playlist's age.
                long loadStartMillis = System.currentTimeMillis();
                playlistStorage.load(this, localFileName);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
                    return null;
                // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
                // before the start gives an age above the limit, so STALE; a timestamp after the
                // start gives a negative age, also STALE.
                long playlistAge = loadStartMillis - playlistStorage.timestamp;
                // a positive limit rejects playlists that are too old or dated in the future
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is built only for fresh data; stale data sets the status but
                    // returns null.
                    result = playlistStorage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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
}
