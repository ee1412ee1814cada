/*
 * Runs playlist load, expand, save and cancel requests and reports each outcome by broadcast.
 * LOAD, EXPAND and SAVE intents are handled one at a time on the IntentService worker thread.
 * CANCEL acts at once in onStartCommand by setting a flag and cancelling the loader or expander in
 * progress. Each step records its PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through the static readStatus helpers. LOAD and
 * EXPAND leave their result in a static current playlist, which EXPAND and SAVE then take as
 * input.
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

/**
 * Loads, expands and saves a {@link Playlist} on a background thread and reports the results by broadcast.
 */
public class Radio192108_PlaylistManager extends IntentService {
    /**
     * Only ever set to true, by CANCEL in onStartCommand. LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled; // Set this to true to alert loading threads they should abort
    /**
     * Replaced by each load and by each save. onStartCommand and onDestroy reach the running one
     * through this field from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by EXPAND and kept afterwards, so a later LOAD also treats this expander's
     * cancelled flag as a cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; the broadcasts read their STATUS extra from this
     * field, not from the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads what setStatus stored in the same preferences file and gives UNKNOWN when nothing is
     * stored. valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192108.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously on the
     * calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192108.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio192108_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192108_PlaylistManager() {
        super("Radio192108_PlaylistManager");
    }

    /**
     * Runs on the worker thread for one queued intent at a time; an intent with no action or an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. Zero or a negative value turns the age check
                // off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel seen after loading wins over a loaded result; the error broadcast
                    // then carries CANCELLED_LOADING and the file name.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bc = new Intent();
                            bc.setAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist; the status stays
                            // FRESH.
                            setCurrentPlaylist(playlist);
                            bc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(bc);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra holds the reason it left: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING if the loader failed without throwing.
                        final Intent bc = new Intent();
                        bc.setAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        bc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(bc);
                    }
                } else {
                    // A null or empty file name fails at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpanded = getCurrentPlaylist();
                String playlistId = null;
                Playlist expanded = null;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // Each extra is a string-array resource ID, and the four arrays go to expand
                    // in files, titles, descriptions, types order.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    Resources res = null;
                    // A null file name still gives doSave true when the flag is set, because the
                    // empty-string check is false for null; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean doSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only a cancel that arrived before this point is caught here; it returns
                    // without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null && (res = getResources()) != null) {
                        // The expander starts from the unexpanded playlist's id and name and
                        // copies its basePath, format, source and genre below.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            final String[] filesArr = res.getStringArray(filesResId);
                            final String[] titlesArr = res.getStringArray(titlesResId);
                            final String[] descsArr = res.getStringArray(descsResId);
                            final String[] typesArr = res.getStringArray(typesResId);
                            expander.basePath = unexpanded.basePath;
                            expander.format = unexpanded.format;
                            expander.source = unexpanded.source;
                            expander.genre = unexpanded.genre;
                            expanded = expander.expand(filesArr, titlesArr, descsArr, typesArr).build();
                        }
                    }
                    // Checked after the build so a cancel from onStartCommand or onDestroy during
                    // expand wins over a partial result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // On success the expanded playlist replaces the current one, and the
                        // broadcast carries its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent bc = new Intent();
                            bc.setAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            bc.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(bc);
                        }
                        // The follow-up save reports on its own through PLAYLIST_SAVED or ERROR,
                        // and moves the status on to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist to expand, so the error carries neither file name nor
                    // id.
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current. A null playlist or a null or empty file name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader, so a save in progress is not marked
        // cancelled. An expand is cancelled whatever the status.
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
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.action.CANCEL".equals(action)) {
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
     * Returns the playlist and sets FRESH only when the loader neither failed nor was cancelled
     * and its timestamp is within the age limit. Otherwise it returns null with STALE, NOT_FOUND
     * or ERROR_LOADING set, or leaves the status unchanged when the loader reports failure or
     * cancel without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so time spent loading does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = (now - loader.timestamp);
                    // Example: with maxAgeMillis 86,400,000 and a timestamp two days back, age is
                    // 172,800,000, so the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        PlaylistStatus reason = PlaylistStatus.STALE;
                        setStatus(reason);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnex) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist to fileName through a new loader wrapping it. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name; bad input or an IOException sets ERROR_SAVING
     * and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(saved);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first. The file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent oops = new Intent();
        oops.setAction("com.ralronex.narodnamuzika.Radio192108.PlaylistManager.broadcast.ERROR");
        oops.addCategory(Intent.CATEGORY_DEFAULT);
        oops.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            oops.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            oops.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(oops);
    }
}
