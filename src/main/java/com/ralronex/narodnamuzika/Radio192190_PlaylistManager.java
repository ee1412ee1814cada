/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast. Every step records a PlaylistStatus in the volatile field and in
 * SharedPreferences, so other components can poll it through the static getStatus helpers without
 * an instance. A successful load or expand becomes the static current playlist. Expand and save
 * both read that playlist, so a load or an earlier expand has to run first. Cancel requests are
 * intercepted in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192190_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread, so
     * volatile lets cancellation reach the loader now in use; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; it is checked after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; sendError and the PLAYLIST_NOT_LOADED broadcast
     * report it as STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * SharedPreferences file and key that hold the status name for getStatus.
     */
    static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager";
    static final String STATUS = "STATUS";

    public static final String FILENAME       = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID    = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA   = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String MAX_AGE_EXTRA  = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID   = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID  = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent to report results; each one carries CATEGORY.
     */
    public static final String PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions dispatched in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192190.PlaylistManager.action.CANCEL";

    public static final String CATEGORY = Intent.CATEGORY_DEFAULT;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Radio192190_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Radio192190_PlaylistManager");
	}
	

    /**
     * Returns null unless the file loads and is within ttl. Every outcome except a cancelled or
     * failed loader also records a status.
     */
    private Playlist loadPlaylist(String filename, long ttl) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load records no status here, which leaves whatever the
                // caller set (LOADING from onHandleIntent), and returns null.
                if (loader.isCancelled()) {
                    // Do nothing
                } else if (loader.hasFailed()) {
                    // Do nothing
                } else {
                    // With ttl of one day (86,400,000 ms), a file stamped 90,000,000 ms before now
                    // has an age above ttl and is STALE, so null is returned. A timestamp in the
                    // future gives a negative age, which is also STALE. A ttl of zero or less
                    // skips the age check.
                    long age = now - loader.timestamp;
                    if ((ttl > 0) && ((age < 0) || (age > ttl))) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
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
        return playlist;
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            String sstatus = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sstatus);
        }
        return status;
    }
	/**
	 * Saves the playlist to the given file and broadcasts the result
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING status and error
        // broadcast at the end.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone, so a save in progress is
            // not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
		    try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(CATEGORY);
                broadcast.putExtra(FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error path below, which an IOException falls through
                // to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
		    }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
	}
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Receivers can tell which stage failed from the status name; filename and playlist id are
     * added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(CATEGORY);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    /**
     * The helpers below read the persisted status, not the field, so they work from any component
     * with a Context.
     */
    static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
        // Cancels the loader by setting its state directly unless a save is under way; a running
        // or pending expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Kill it
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel(); // Kill it
        }
        super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without MAX_AGE_EXTRA the limit is one day; a value of zero or less accepts a
                // file of any age.
                long ttl = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS); // Defaults to 1 Day
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, ttl);
                    // Cancellation beats the result: a playlist that did load is still reported as
                    // an error. The expander check also sees an expander cancelled during an
                    // earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(CATEGORY);
                                // The playlist is published before the broadcast so receivers can
                                // fetch it through getCurrentPlaylist.
                                Radio192190_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or it stays LOADING when the loader reported failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(CATEGORY);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist using four string-array resources named by the
                // intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlist0 = Radio192190_PlaylistManager.getCurrentPlaylist();
                if (playlist0 != null) {
                    // The id is kept so error broadcasts can name the source playlist even if
                    // expansion fails.
                    String playlistId = playlist0.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four ids
                    // must be supplied.
                    final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving needs SAVE_AFTER to be true and a filename that is not empty; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER, false);
                    // A cancel request that arrived earlier stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist0.id);
                        return;
                    } else if (playlist0 != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
                            if (expander != null) {
                                // The four arrays go to expand in order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // Metadata is copied from the current playlist, so the expanded
                                // one keeps its base path, genre, source and artist.
                                expander.basePath = playlist0.basePath;
                                expander.genre = playlist0.genre;
                                expander.source = playlist0.source;
                                expander.artist = playlist0.artist;
                                playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled even if build returned a
                    // playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED);
                                broadcast.addCategory(CATEGORY);
                                // The expanded playlist replaces the current one before the
                                // broadcast and before any save, so a later ACTION_SAVE writes the
                                // expanded version.
                                Radio192190_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }
                            if (save) {
                                // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then writes the static current playlist,
                // whichever load or expand produced it.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
	}
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect even while the worker is busy with an earlier request; stopSelf then leads
		// to onDestroy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
			this.stopSelf();
		}
	    // The cancel intent is still handed to super, so it is queued and reaches onHandleIntent,
	    // which does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
