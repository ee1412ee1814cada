/*
 * Runs playlist load, expand and save jobs as an IntentService: each action intent is handled in
 * turn on the service's worker thread, while a CANCEL intent is also caught on the main thread in
 * onStartCommand to flag and stop the running job. The working playlist lives in a static field,
 * so a successful LOAD or EXPAND replaces it and later EXPAND and SAVE intents act on it. Every
 * status change is kept both in a field and in shared preferences, which lets other components
 * poll it through the static status checks without a service instance. Outcomes are reported as
 * broadcasts carrying the filename, playlist id or status name.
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

public class Radio192069_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance in the process, so a playlist loaded by one start of the service is
     * still there for a later EXPAND or SAVE intent.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader and expander of the current job; volatile so CANCEL handling and onDestroy on the
     * main thread see the objects the worker thread just created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in this class, so later LOAD
     * intents, and EXPAND intents with a current playlist, end as cancelled on this instance; SAVE
     * does not check it.
     */
    private volatile boolean cancelled;

    public Radio192069_PlaylistManager() {
        // Name given to the worker thread.
        super("Radio192069_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Radio192069_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio192069_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any component with a
     * context; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192069.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the playlist only when the loader finished and the saved copy is young enough, else
     * null with a status telling why. Example with the default one-day limit of 86,400,000 ms: a
     * copy saved 25 hours before the load began has age 90,000,000, which exceeds the limit, so
     * status becomes STALE and null is returned. A limit of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistLifespanMilisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long loadStartedAt = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled or failed loader leaves the status unchanged and the method returns
                // null.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long savedAt = this.playlistLoader.timestamp;
                    long age = loadStartedAt - savedAt;
                    // A negative age, meaning a saved timestamp later than the load start, is
                    // treated as stale too.
                    if (maxPlaylistLifespanMilisecs > 0 && (age < 0 || age > maxPlaylistLifespanMilisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler must stay before the IOException one, being its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename through a fresh loader and reports SAVED with a
     * PLAYLIST_SAVED broadcast; a null playlist, a null or empty filename, or an IOException ends
     * in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the field so a CANCEL in onStartCommand reaches this loader; onDestroy leaves
        // it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from falling into the error reporting
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes before returning, so readers going through readStatus see the new
     * value as soon as this call ends.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.Radio192069.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status name; filename and playlist id are
     * added only when non-null, so receivers must expect either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * These checks see the last stored status, which stays in preferences after the service stops.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; during other work a pending or running
        // loader is marked CANCELLED directly, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so jobs never overlap
        // within the service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day when the extra is absent.
                final long maxPlaylistLifespanMilisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxPlaylistLifespanMilisecs);
                    // Cancellation is checked after loading returns: the flag set by
                    // onStartCommand, a loader marked CANCELLED, or an expander left cancelled by
                    // an earlier EXPAND all report CANCELLED_LOADING.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
                        // exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Expansion needs an existing playlist; without one the job ends as
                // ERROR_EXPANDING with no id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The four string-array resource ids default to 0 when absent, so callers must
                    // supply all of them for getStringArray to find the arrays.
                    final int fileNamesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving requires the boolean extra and a filename other than empty; a missing
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new expander keeps the old playlist's id and name and copies
                            // basePath, format, artist and genre, so the result keeps the same
                            // identity with tracks built from the four arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] fileNames = res.getStringArray(fileNamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistExpander.basePath = oldPlaylist.basePath;
                                this.playlistExpander.format = oldPlaylist.format;
                                this.playlistExpander.artist = oldPlaylist.artist;
                                this.playlistExpander.genre = oldPlaylist.genre;
                                playlist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL handled by onStartCommand during expansion is seen here through the
                    // expander's own flag.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The static playlist is replaced and PLAYLIST_EXPANDED sent before any
                        // save, so receivers learn of the expansion even if the save then fails.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.action.CANCEL".equals(action)) {
                // no-op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker thread is still busy with an earlier job.
        if (intent != null) {
            if ("com.ralronex.narodnamuzika.Radio192069.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                this.stopSelf();
            }
        }
        // CANCEL is still passed on to the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
