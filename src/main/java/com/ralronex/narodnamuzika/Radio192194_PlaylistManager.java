/*
 * Runs playlist loading, expansion and saving as queued background work, driven by the LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so the static readStatus helpers can report progress to code that
 * holds no reference to the service. A successful load or expand replaces the static
 * currentPlaylist. EXPAND then uses it as its base and SAVE writes it out, so both need an earlier
 * LOAD or setCurrentPlaylist. Outcomes are announced by broadcasts, and failures go through
 * broadcastError. CANCEL is acted on in onStartCommand, which cancels the loader and expander
 * while an earlier intent is still being handled.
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

public class Radio192194_PlaylistManager extends IntentService {
    /**
     * Shared by every caller through the static accessors; set after a successful LOAD or EXPAND,
     * and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread; reader is replaced by both loadPlaylist and
     * savePlaylist.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader reader;

    /**
     * Mirrors the last value written by setStatus; broadcasts report this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not cleared in this class, so once set every later LOAD or EXPAND handled
     * by this instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    public Radio192194_PlaylistManager() {
        super("Radio192194_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);

        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);

        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus, so progress is visible without a service instance.
     * A missing key gives UNKNOWN, and a stored string that is not a constant name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192194.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                String pres = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(pres);
            }
        }

        return result;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, reader holds the save-side loader created by savePlaylist, so it is left
        // alone and the write can finish; a pending or running load is stopped by marking it
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (reader != null && (reader.isPending() || reader.isRunning())) {
                reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day; zero or a negative value turns off
                // the freshness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // With no cancellation, a null playlist means loadPlaylist left status as
                    // STALE, NOT_FOUND or ERROR_LOADING, or as LOADING if the reader failed, and
                    // that name is sent with PLAYLIST_NOT_LOADED.
                    if (!cancelled && (reader == null || !reader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bi = new Intent();
                                bi.setAction("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bi);
                            }
                        } else {
                            Intent bi = new Intent();
                            bi.setAction("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bi);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename means no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    Resources rs = getResources();
                    boolean persist = false;

                    // Each id must name a string-array resource; the default 0 is not a valid
                    // resource id, and getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Persisting is opt-in through SAVE_AFTER_EXPANDING and is skipped for an
                    // empty filename; savePlaylist itself rejects a null or empty name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        persist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (currentPlaylist != null && rs != null){
                            // The expander is seeded with the current playlist's id, name,
                            // basePath, format, genre and source, and the four resource arrays are
                            // passed to expand together.
                            expander = new Playlist.PlaylistExpander(playlistId, currentPlaylist.name);

                            if (expander != null) {
                                String [] files = rs.getStringArray(filesResId);
                                String [] titles = rs.getStringArray(titlesResId);
                                String [] descrs = rs.getStringArray(descrResId);
                                String [] types  = rs.getStringArray(typesResId);

                                expander.basePath = currentPlaylist.basePath;
                                expander.format = currentPlaylist.format;
                                expander.genre = currentPlaylist.genre;
                                expander.source = currentPlaylist.source;

                                playlist = expander.expand(files, titles, descrs, types).build();
                            }
                        }
                    }

                    // Checked after expand returns because CANCEL can cancel the expander from the
                    // main thread while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent bi = new Intent();
                                bi.setAction("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(bi);
                            }

                            // Saving happens after the EXPANDED broadcast, so receivers learn of
                            // the expansion first and later get PLAYLIST_SAVED or ERROR.
                            if (persist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; a null playlist or an empty filename
                // results in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }

            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * its timestamp is within maxAge of now. Every other outcome returns null and leaves a status
     * saying why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        reader = new Playlist.PlaylistLoader();
        if (reader != null) {
            try {

                long tsNow = System.currentTimeMillis();

                reader.load(this, filename);
                if (!reader.isCancelled() && !reader.hasFailed()) {
                    // For example, with maxAge at one day (86,400,000 ms) and a timestamp two days
                    // old, age is 172,800,000, so status becomes STALE and null is returned; a
                    // timestamp later than tsNow gives a negative age and is also STALE.
                    long age = tsNow - reader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = reader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a new loader that wraps it, then broadcasts PLAYLIST_SAVED. It
     * sets ERROR_SAVING and broadcasts ERROR when an argument is null or empty or the write
     * throws.
     */
    private void savePlaylist(Playlist dflt, String filename) {
        boolean saved = false;

        if (dflt != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            reader = new Playlist.PlaylistLoader(dflt);
            if (reader != null) {
                try {

                    reader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Intent bi = new Intent();
            bi.setAction("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(bi);
        }
    }

    /**
     * commit writes synchronously, so readStatus callers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192194.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * The status name is always included; filename and playlist id are added only when the caller
     * knows them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the work in onHandleIntent.
            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (reader != null) {
                    reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
