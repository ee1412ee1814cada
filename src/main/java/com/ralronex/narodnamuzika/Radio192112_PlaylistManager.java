/*
 * Runs playlist work on an IntentService worker thread for four actions: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, SAVE writes the current playlist, and CANCEL stops work. onHandleIntent
 * handles intents one at a time, while onStartCommand and onDestroy run on the main thread and
 * flag the same loader and expander objects, which is why those fields are volatile. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static getStatus and
 * is* methods can read it from any context. Results go out as broadcasts, and a loaded or expanded
 * playlist becomes the static currentPlaylist. EXPAND and SAVE use that static playlist, so it
 * must first come from LOAD or setCurrentPlaylist.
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

public class Radio192112_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers. LOAD, a successful
     * EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread, and flagged as cancelled from the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by the CANCEL action in onStartCommand and never reset, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    {
        // Only the in-memory copy starts as UNKNOWN; the persisted status read by getStatus keeps
        // its value from earlier runs until the next setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    public Radio192112_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio192112_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the loader finished without cancelling or failing and the data is
     * within maxAgeMilliSeconds; in every other case it returns null. A value of zero or less
     * turns the age check off. Example: with the default one day, a timestamp two days old gives
     * STALE and null. A timestamp later than now gives a negative difference and is also STALE. On
     * cancel or failure the caller's LOADING status is left as it is.
     */
    private Playlist loadPlaylist(String inputFileName, long maxAgeMilliSeconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before load, so a slow load does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(Radio192112_PlaylistManager.this, inputFileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // do nothing
                } else if (maxAgeMilliSeconds > 0 && ((currentTimeMillis - playlistLoader.timestamp) < 0 || (currentTimeMillis - playlistLoader.timestamp) > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistLoader.getPlaylist(Radio192112_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lets other code install a playlist, for example before sending EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an ERROR
     * broadcast. On success it broadcasts PLAYLIST_SAVED with the file name and returns early, so
     * it does not fall through to the error path.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Radio192112_PlaylistManager.this, outputFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", outputFileName);
                Radio192112_PlaylistManager.this.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    /**
     * Reads the persisted status, so callers outside the service see the last state even when the
     * service is not running. The stored string must be a PlaylistStatus constant name, as
     * setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192112.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a getStatus call right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = Radio192112_PlaylistManager.this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192112.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast carries the current status name, so a receiver can tell which failure
     * happened. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String inputFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (inputFileName != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", inputFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        Radio192112_PlaylistManager.this.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // NOTE: check that we are not saving first!!!
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent. The intent is still passed to super and queued, and
     * onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                Radio192112_PlaylistManager.this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: a missing or empty FILENAME gives ERROR_LOADING. Otherwise the outcome is
            // CANCELLED_LOADING, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String inputFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliSeconds = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (inputFileName != null && !"".equals(inputFileName)) {
                    Playlist playlist = loadPlaylist(inputFileName, maxAgeMilliSeconds);
                    // Cancellation is checked after the load. The check covers the flag, the
                    // loader, and an expander that may remain from an earlier EXPAND.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new one.
                                Radio192112_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", inputFileName);
                                Radio192112_PlaylistManager.this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", inputFileName);
                            Radio192112_PlaylistManager.this.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFileName, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept before the local playlist is reassigned, so error broadcasts
                    // still name the source playlist if expansion yields null.
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent; all four arrays are
                    // read and passed to expand together.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty name. A null
                    // name passes this test, but savePlaylist then rejects it.
                    boolean shouldSave = !"".equals(outputFileName) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This catches a CANCEL that arrived before expansion started; a cancel during
                    // expansion shows up through playlistExpander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = Radio192112_PlaylistManager.this.getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] inFiles = resources.getStringArray(filesResId);
                                    String[] inTitles = resources.getStringArray(titlesResId);
                                    String[] inDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] inTrackTypes = resources.getStringArray(trackTypesResId);
                                    // The base path, format, genre and artist are copied from the
                                    // current playlist, so the built playlist keeps them along
                                    // with the id and name given to the constructor.
                                    playlistExpander.basePath = playlist.basePath;
                                    playlistExpander.format = playlist.format;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.artist = playlist.artist;
                                    playlist = playlistExpander.expand(inFiles, inTitles, inDescriptions, inTrackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled expander takes priority over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, as in LOAD.
                            Radio192112_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            Radio192112_PlaylistManager.this.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) savePlaylist(playlist, outputFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when
                // there is no current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                final String outputFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, outputFileName);
            } else if ("com.ralronex.narodnamuzika.Radio192112.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do: will be covered by onStartCommand!
            }
        }
    }
}
