/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field that other classes read through
 * getCurrentPlaylist, and reports each outcome by broadcast. Every status change goes both to a
 * volatile field and to private SharedPreferences, so any component with a context can query
 * progress through readStatus and the is... helpers. CANCEL is acted on in onStartCommand on the
 * main thread: it sets a flag and cancels the active loader or expander, and the worker checks
 * these after its work returns. EXPAND and SAVE work on the current playlist, so a LOAD or
 * setCurrentPlaylist must have supplied one first.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192128_PlaylistManager extends IntentService {

    /**
     * Preferences file and key used by both setStatus and readStatus; the stored value is a
     * PlaylistStatus constant name.
     */
    private static final String PREFS_NAMESPACE = "com.ralronex.narodnamuzika.Radio192128.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    // Shared between the main thread and the worker thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL in onStartCommand and cleared nowhere here, so once set it makes every later
     * LOAD and EXPAND handled by this service instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader created by loadPlaylist or savePlaylist; the main thread may set its
     * state to CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * the getter and setter in the package.
     */
    private static Playlist currentPlaylist;

    public Radio192128_PlaylistManager() {
        super("Radio192128_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load finished without cancellation or failure and the
     * file's age is within the limit, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled or failed load that throws nothing returns null and leaves the status as set
     * before the call. Example: with the one-day default of 86,400,000 ms and a timestamp two
     * hours before reading began, the age is 7,200,000 ms and the result is FRESH; a timestamp
     * later than the reading start gives a negative age and STALE. A limit of 0 or less accepts
     * any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when reading began, not after a
                // slow read.
                long readingBegan = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = readingBegan - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
                        playlist = loader.getPlaylist(this);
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

        return playlist;
    }

    /**
     * Missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored string
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pmPrefs = context.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
        if (pmPrefs != null && pmPrefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(pmPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Empty or null input ends as ERROR_SAVING with an error broadcast carrying the filename
     * (possibly null); otherwise SAVING, then SAVED and a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so the
     * value is readable through readStatus before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pmPrefs = getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
        if (pmPrefs != null) {
            SharedPreferences.Editor preferencesEditor = pmPrefs.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_KEY_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * These read the persisted status, not the field, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus psCheck = readStatus(context);
        return (PlaylistStatus.LOADING == psCheck || PlaylistStatus.EXPANDING == psCheck);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus psCheck = readStatus(context);
        return (PlaylistStatus.SAVING == psCheck || PlaylistStatus.EXPANDING == psCheck);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread when the intent arrives,
            // whereas onHandleIntent requests queue behind the running one and would only see
            // CANCEL after the work it should stop.
            if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.CANCEL".equals(action)) {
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

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a file (status SAVING) is left alone so the save is not marked
        // cancelled; otherwise a running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isCancelled() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.LOAD".equals(action)) {
                // Actually load playlist file into memory
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist file older than one day counts as stale.
                final long maxAgeMilliseconds = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A loader cancelled meanwhile (by CANCEL in onStartCommand) is reported as
                    // cancelled, as is a cancelled expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Non-null only for a FRESH load; it becomes the current playlist before
                        // the broadcast, so receivers can read it through getCurrentPlaylist.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistSavedIntent = new Intent();
                                playlistSavedIntent.setAction("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                setCurrentPlaylist(playlist);

                                playlistSavedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistSavedIntent);
                            }
                        } else {
                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart, or LOADING when the loader failed without
                            // throwing.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand current playlist with the tracks from the given resource arrays
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;

                    final String playlistId = currentPlaylist.id;
                    // A missing id arrives as 0, which getStringArray rejects by throwing
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedPlaylistFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and ends in ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any work, so a CANCEL received earlier skips the expansion
                    // and reports the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    // These playlist-level fields are copied so the built playlist
                                    // keeps them; the four arrays are passed to expand in the same
                                    // order they are read.
                                    expander.format = currentPlaylist.format;
                                    expander.genre = currentPlaylist.genre;
                                    expander.basePath = currentPlaylist.basePath;
                                    expander.artist = currentPlaylist.artist;
                                    playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist even if build returned one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent metaPlaylistExpandedIntent = new Intent();
                            metaPlaylistExpandedIntent.setAction("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            metaPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(playlist);

                            metaPlaylistExpandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(metaPlaylistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(playlist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both optional extras
                    // are omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.SAVE".equals(action)) {
                // Saves current playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // filename ends as ERROR_SAVING instead.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralronex.narodnamuzika.Radio192128.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
