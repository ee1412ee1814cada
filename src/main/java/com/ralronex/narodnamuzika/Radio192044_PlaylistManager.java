package com.ralronex.narodnamuzika;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the shared playlist on one worker thread, one
 * intent at a time. The status is written to shared preferences as well as to a field, so that
 * activities can read it through the static helpers without binding to the service.
 */
public class Radio192044_PlaylistManager extends IntentService {
	
	// Loader for loading and saving playlists
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander for expanding the currently loaded playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// Currently loaded playlist
	private static Playlist currentPlaylist;
	
	// Current PlaylistManager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current operation (load or expand) cancelled flag
	private volatile boolean cancelled; 

	/**
	 * A constructor is required, and must call the super IntentService(name)
	 * constructor with a name for the worker thread.
	 */
	public Radio192044_PlaylistManager() {
		super("Radio192044_PlaylistManager");
	}
	
	/**
	 * Returns currently loaded playlist
	 * @return Currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns PlaylistManager status at present. If the status was never set, it returns UNKNOWN.
	 * @param cw Context wrapper
	 * @return Last stored status
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// The stored name must match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException. Only setStatus writes this key, and it always writes a
		// constant's name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences spfs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (spfs != null && spfs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(spfs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * A helper method to determine whether the playlist-expanding operation is in progress. It reads the status
	 * stored in the shared preferences.
	 * @param cw A context wrapper (service or activity)
	 * @return True if the expanding operation is in progress, false otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A helper method to determine whether the playlist-loading or expanding operation is in progress. It reads the
	 * status stored in the shared preferences.
	 * @param cw A context wrapper (service or activity) 
	 * @return True if the expanding or loading operation is in progress, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currStatus = getStatus(cw);	
		return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A helper method to determine whether the playlist-saving or expanding operation is in progress. It reads the
	 * status stored in the shared preferences.
	 * @param cw A context wrapper (service or activity) 
	 * @return True if the expanding or saving operation is in progress, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currStatus = getStatus(cw);	
		return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Loads the playlist from a given file and checks the date it was last updated. If the playlist was loaded and it was
	 * recent enough, it is returned. If the date expired, or if there was an error loading the playlist, null is returned.
	 * @param filename A filename for a saved playlist file
	 * @param maxAllowedAge Maximum allowed age in milliseconds, or zero or less for no limit
	 * @return Playlist or null (on error)
	 */
	private Playlist loadPlaylist(String filename, long maxAllowedAge) {
		Playlist res = null;
		long timeStart;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				timeStart = System.currentTimeMillis();
				loader.load(this, filename);
				// Could load the playlist from disk
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the moment the load started, not from after the file
					// was opened. A negative age means the saved timestamp lies in the future, and
					// it is treated as stale as well.
					long age = timeStart - loader.timestamp;
					// Example: with the default limit of 86,400,000 ms, a playlist saved 25 hours
					// ago is stale. A limit of zero or less accepts any age.
					if (maxAllowedAge > 0 && (age < 0 || age > maxAllowedAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set even if getPlaylist returns null. The caller then reports
						// PLAYLIST_NOT_LOADED with status FRESH.
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Something went wrong while reading
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}
	
	/**
	 * Saves the playlist to a given file. If the playlist does not exist or error occurs, sets the status 
	 * accordingly, broadcasts an error and does not save the playlist.
	 * @param playlist A playlist object
	 * @param filename A file name under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Check the arguments
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Any failure below, including a null or empty argument, ends at the ERROR_SAVING
			// broadcast after the if block. Only a successful save returns early.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the internal status and also updates the shared preference
	 * @param newStatus The new status
	 */
	@SuppressLint("CommitPrefEdits")
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences spfs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (spfs != null) {
			SharedPreferences.Editor editor = spfs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() is synchronous, so the status is already on disk when the following
				// broadcast goes out. Receivers that call getStatus therefore see the new value.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts an error intent with the current status
	 * @param filename A filename identifying the error, or null
	 * @param playlistId A playlist id identifying the error, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before calling this
		// method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file is not left half written. Only a
		// pending or running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			// Specifies the intent extras 
			String filename = null, playlistId = null, manifestUrl = null;
			long maxAgeMillisecs = 0;
			int filesResourceId = 0, titlesResourceId = 0, descriptionsResourceId = 0, trackTypesResourceId = 0;
			boolean saveAfterExpanding = false;
			
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				
				// A) Load the playlist but do not save it anywhere
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// Execute the command
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result. A cancelled load therefore
					// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else {
						if (playlist == null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// B) Expand the playlist and save it to disk if needed
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured before the expansion step, which may replace playlist with null.
					// The error broadcasts below still need the id.
					manifestUrl = playlist.id;
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Execute the command itself
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null) {
							playlist = null;
						} else {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander == null) {
									playlist = null;
								} else {
									// Read the track specification from the given array resources
									// to pass it to playlist expander for expansion
									String[] trackFiles = res.getStringArray(filesResourceId);
									String[] trackTitles = res.getStringArray(titlesResourceId);
									String[] trackDescriptions = res.getStringArray(descriptionsResourceId);
									String[] trackTypes = res.getStringArray(trackTypesResourceId);
									
									// Set the expander-specific parameters
									expander.basePath = playlist.basePath;
									expander.genre = playlist.genre;
									expander.artist = playlist.artist;
									expander.format = playlist.format;
									
									playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
								}
							} else {
								playlist = null;
							}
						}
					}
					
					// Broadcast appropriate state to everyone involved and save the playlist if needed
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, manifestUrl);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, manifestUrl);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Save the playlist under the given name
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, before the intent is queued. So a cancel can reach an
		// operation that is already running on the worker thread, instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }

	// Constants used to describe the action that this IntentService is to perform
	
	/**
	 * Loads the playlist identified by a given filename into the "current playlist" slot of PlaylistManager
	 */
	final static String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.LOAD";
	
	/**
	 * Expands the currently loaded playlist and loads it into the "current playlist" slot of PlaylistManager
	 */
	final static String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.EXPAND";
	
	/**
	 * Saves the currently loaded playlist into the file identified by a given filename
	 */
	final static String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.SAVE";
	
	/**
	 * Cancels any current operation (load or expand) that PlaylistManager has currently in progress
	 */
	final static String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.action.CANCEL";
	
	private final static String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager";
	
	/**
	 * A string preference name that defines current playlist manager status
	 */
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Broadcast action types sent by this service
	 */
	
	final static String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	final static String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	final static String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	final static String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	final static String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192044.PlaylistManager.broadcast.ERROR";

	
	// Intent extras and the default values for them
	
	/**
	 * Playlist file name (local)
	 */
	final static String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";	
	
	/**
	 * Indicates the maximum age, in milliseconds, of the cached playlist to be used.
	 * The default value is DEFAULT_PLAYLIST_MAX_AGE_MILLISECS.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day. The product fits in an int before
	 * it is widened to long.
	 */
	final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Resource id of the string array with the track files
	 */
	final static String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	
	final static String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	final static String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	final static String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
}
