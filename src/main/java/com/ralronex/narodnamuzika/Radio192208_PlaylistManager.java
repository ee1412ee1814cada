/*
 * Background worker that loads, expands and saves a playlist in response to queued intents. It
 * reports each outcome as a broadcast and keeps its progress as a status name in
 * SharedPreferences. onHandleIntent picks a path by action. A load reads a file through a
 * Playlist.PlaylistLoader and keeps the result only if it is fresh enough. An expand appends
 * string-array resources to the playlist held in the static currentPlaylist, and a save writes
 * that playlist to a named file. A successful load or expand replaces currentPlaylist, so expand
 * and save depend on an earlier load in the same process. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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
 * IntentService handles intents one at a time on a single worker thread, so load, expand and save
 * never overlap within one instance.
 */
public class Radio192208_PlaylistManager extends IntentService {

    // ==============================
    // PlaylistManager actions
    // ==============================
    public static final String ACTION_LOAD =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.LOAD";
    /**
     * Expand needs the four resource-id extras, and optionally EXTRA_FILENAME together with
     * EXTRA_SAVE_AFTER_EXPANDING to save the result.
     */
    public static final String ACTION_EXPAND =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.EXPAND";
    /**
     * Saves currentPlaylist under EXTRA_FILENAME; with no playlist or no filename nothing is saved
     * and an ERROR broadcast is sent instead.
     */
    public static final String ACTION_SAVE =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; its later turn in onHandleIntent
     * does nothing.
     */
    public static final String ACTION_CANCEL =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.action.CANCEL";


    // ==============================
    // PlaylistManager intent extras
    // ==============================
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a missing value means one day, and zero or less accepts a playlist of any
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers see the state set
     * just before sending.
     */
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";


    // ==============================
    // PlaylistManager broadcasts
    // ==============================
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancellation, for example with status STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for missing input, cancellation and failures; the filename or playlist id is attached
     * only when the failing path has one.
     */
    public static final String BROADCAST_ERROR =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ralronex.narodnamuzika.Radio192208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Assigned by both loadPlaylist and savePlaylist, so it refers to whichever ran last; volatile
     * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
     * it on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A new expander is created for each expand and then kept, so the load path's cancellation
     * check also consults the last expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by onStartCommand on CANCEL and cleared nowhere in this class, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    // ================================================
    // Working copy of current playlist - not to be modified, used only for read access
    // ================================================
    private static Playlist currentPlaylist;

    // ================================================
    // For convenience, PlaylistManager has its status stored in SharedPreferences, as well
    // ================================================
    public static final String STATUS_PREFS_NAME = "com.ralronex.narodnamuzika.Radio192208.PlaylistManager";
    /**
     * Key under which setStatus writes, and getStatus reads, the PlaylistStatus constant name.
     */
    public static final String STATUS_PREF = "STATUS";

    // ================================================
    // PlaylistManager instance state variables (should be SharedPreferences-persisted)
    // ================================================
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed to super becomes the name of the worker thread that IntentService creates.
     */
    public Radio192208_PlaylistManager() {
        super("Radio192208_PlaylistManager");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without any change of status.
        if (intent !=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoading reports true from here
                // until the next setStatus.
                setStatus(PlaylistStatus.LOADING);
                final String filename    =
                        intent.getStringExtra(Radio192208_PlaylistManager.EXTRA_FILENAME);
                // Default maximum age is one day
                final long   maxAgeMillis =
                        intent.getLongExtra  (
                                Radio192208_PlaylistManager.EXTRA_MAX_AGE_MILLIS,
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Can't load the playlist if filename is unknown or invalid.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError reads the status field, so it reports the ERROR_LOADING just
                    // set; a null filename is left out of the broadcast.
                    broadcastError(filename, null);
                    return;
                }

                // Load Playlist
                Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading returns: a CANCEL handled during the load marks the loader
                // cancelled, and a cancelled expander left from an earlier expand also diverts
                // here.
                if (cancelled || (loader !=null && loader.isCancelled())
                        || (expander !=null && expander.isCancelled())) {
                    // The task was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist with no cancellation goes to the else branch, which reports
                // whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader failed without an exception.
                if (newlyLoadedPlaylist != null) {
                    // Everything is OK, the playlist was loaded

                    // Broadcast the good news :)
                    if (newlyLoadedPlaylist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(Radio192208_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set working copy of current playlist
                        currentPlaylist = newlyLoadedPlaylist;

                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcIntent);
                    }
                } else {
                    // The playlist could not be loaded, for one reason or another.

                    // Leave behind a note of failure
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(Radio192208_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first; isLoading and isSaving both count it as busy.
                setStatus(PlaylistStatus.EXPANDING);

                // To expand or alter a playlist, we need an existing one
                Playlist playlist = currentPlaylist;

                // Expanding needs an earlier successful load or expand in this process, because
                // the playlist is held only in the static field.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId
                        = playlist.id;

                // Each missing resource-id extra defaults to 0.
                final int filesResId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off. A null filename still reads the flag,
                // and when the flag is true savePlaylist then rejects the null name with
                // ERROR_SAVING.
                final boolean saveExpandedPlaylist
                        = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;

                Playlist expandedPlaylist = null;

                // Catches a CANCEL that arrived before this intent's turn, since onStartCommand
                // sets cancelled on the main thread as soon as the CANCEL intent comes in.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    final Resources resources = this. getResources();
                    if (null != resources) {
                        // The new expander starts from the current playlist's id and name; format,
                        // genre, basePath and source are copied below.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);

                        if (null != expander) {

                            // All four arrays are read before expanding; each id must name a
                            // string-array resource, otherwise Resources throws.
                            String [] addFiles = resources.getStringArray(filesResId);
                            String [] addTitles = resources.getStringArray(titlesResId);
                            String [] addDescriptions = resources.getStringArray(descriptionsResId);
                            String [] addTrackTypes = resources.getStringArray(trackTypesResId);

                            // Copy over data from existing (already loaded) Playlist
                            expander.format = playlist.format;
                            expander.genre = playlist.genre;
                            expander.basePath = playlist.basePath;
                            expander.source = playlist.source;

                            // The actual expanding of the playlist...
                            expandedPlaylist = expander.expand(
                                    addFiles, addTitles, addDescriptions, addTrackTypes
                            ).build();
                        }
                    }
                }

                // If the expander reports itself cancelled, any result is discarded and
                // CANCELLED_EXPANDING is broadcast with the original playlist id.
                if (expander != null && expander.isCancelled()) {
                    // The task was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // The status is EXPANDED when the broadcast goes out; if a save follows,
                // savePlaylist moves it on to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    // Playlist was expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(Radio192208_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set working copy of current playlist
                        currentPlaylist = expandedPlaylist;

                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(bcIntent);
                    }

                    // Save the expanded list, if requested.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }


                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is stored here and again inside savePlaylist; nothing on the save path
                // checks for cancellation.
                setStatus(PlaylistStatus.SAVING);

                // Working copy of the current playlist
                // Should contain last loaded playlist or last expanded version of it.
                Playlist playlist = this.currentPlaylist;

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                // A null playlist or a missing filename ends in ERROR_SAVING with an ERROR
                // broadcast inside savePlaylist.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Do nothing here, handled by onStartCommand
            }
        }
    }

    /**
     * Read access for the package; as a static field the value outlives any single service
     * instance within the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets package code replace the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status last written by setStatus in any instance, or UNKNOWN when nothing is
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref =
                // Read the PlaylistManager status from SharedPreferences
                context.getSharedPreferences(
                        STATUS_PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (    sharedPref != null
                && sharedPref.contains(STATUS_PREF) ) {
            String statusString = sharedPref.getString(
                    STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * True for LOADING or EXPANDING; FRESH and STALE, which are set when a load finishes, count as
     * not loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return    status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio192208_PlaylistManager.getStatus(context)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING, so during an expand both isLoading and isSaving
     * return true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return    status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set before persisting, so broadcastError, which reads the field, reports this
     * value even when the preferences cannot be obtained.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sharedPref =
                // Store the PlaylistManager status in SharedPreferences
                Radio192208_PlaylistManager.this.getSharedPreferences(
                        STATUS_PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // commit writes synchronously on the calling thread, which on every path here is
                // the onHandleIntent worker.
                editor.putString(
                        Radio192208_PlaylistManager.STATUS_PREF,
                        status.name());

                // And persist the state changes...
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist and a null or empty filename before any loader is created, so
        // the loader field is left unchanged.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Not enough information about the playlist to save it
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        try {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so during a save onStartCommand acts on this saving
            // loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Only an IOException from save is caught; any other exception propagates with the
                // status still SAVING.
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that we have saved the current playlist
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcIntent);
            }

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Always sends BROADCAST_ERROR carrying the current status field, which is why every caller
     * sets the status first; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Something went wrong
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcIntent);
    }


    /**
     * Loads the playlist stored in the given file, unless it is older than the given maximum age.
     *
     * @param filename String
     * @param maxAgeMilliseconds maximum age; zero or less accepts any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)  {
        // Stays null on every path except a fresh load, so callers treat null as not loaded and
        // read the status for the reason.
        Playlist thePlaylist = null;

        try {
            loader = new Playlist.PlaylistLoader();

            if (loader != null) {
                // now is taken before the load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Returns without setting a status, which leaves LOADING for onHandleIntent to
                // interpret.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Don't process the playlist at all
                    return thePlaylist;
                }

                // Calculate playlist age
                long ageMilliseconds = now - loader.timestamp;

                // Example with the default limit of 86,400,000 ms: a timestamp 3,600,000 ms before
                // now gives age 3,600,000 and is FRESH. A timestamp after now gives a negative age
                // and is STALE, unless the limit is zero or less.
                if(    maxAgeMilliseconds <= 0
                        ||(ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {

                    // Do the loading of the playlist
                    thePlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                } else {

                    // The playlist is too old, discard it
                    setStatus(PlaylistStatus.STALE);
                }

            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return thePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A pending or running loader is marked CANCELLED through its state field unless the status is
     * SAVING; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel a running loader, except when saving, and a running expander.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still inside onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent !=null
                && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if (loader !=null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander !=null) {
                expander.cancel();
            }

            // stopSelf is requested here, but the CANCEL intent is still passed to super below and
            // queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
