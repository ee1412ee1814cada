package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService running LOAD, EXPAND and SAVE requests one at a time on a worker thread. Every
 * step records its status in shared preferences, so other components can read it through getStatus
 * without binding, and reports its result by broadcast.
 */
public class Radio192065_PlaylistManager 
extends IntentService {
	// Constants

	private static final String PREF_NAME = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Static fields

	/**
	 * The currently active Playlist instance. 
	 */
	private static Playlist currentPlaylist = null;
	
	// Private instance fields
	
	/**
	 * Used to load/save playlists
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Used to expand playlists (e.g. create new playlist from old one)
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set from onStartCommand, which runs on the main thread while onHandleIntent runs on the
	 * worker thread, so it must stay volatile to be seen there.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist manager state. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Constructor
	/**
	 * Creates an instance.
	 */
	public Radio192065_PlaylistManager() {
		// The name is used for the worker thread.
		super("Radio192065_PlaylistManager");
	}

	// Methods

	// getters
	/**
	 * @see #currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist represented by the given playlistId.
	 * 
	 * Checks 'maxAgeMillisecs': a stored playlist that is older is not returned and the status becomes STALE.
	 * 
	 * @param playlistId a string representing the playlist to load
	 * @param maxAgeMillisecs the maximum age in milliseconds; zero or less accepts any age.
	 */
	private Playlist loadPlaylist(String playlistId, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so a slow read does not make the playlist
				// look older than it was when asked for.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, playlistId);
				// A cancelled or failed read leaves the status at LOADING; the caller checks for
				// cancellation afterwards and reports it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Example: stored 3,600,000 ms ago with the default 86,400,000 limit is FRESH;
					// 90,000,000 ms ago is STALE. A negative age means a timestamp in the future
					// and counts as STALE unless the limit is zero or less.
					long age = currentTime - playlistStore.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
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
	 * Returns the current playlist manager state.
	 * 
	 * @param context a Context instance
	 * @see PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// The preference file is shared by all instances, so the status survives the service being
		// destroyed and reads as UNKNOWN only before any status has been written.
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);  
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
			// constant breaks reading a status written earlier.
			currentStatus = PlaylistStatus.valueOf(name);
		}
		return currentStatus;
	}

	/**
	 * @see #currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the internal playlist store that has the given <code>playlistId</code>  
	 *
	 * @param playlist the playlist to save.
	 * @param playlistId a string representing this playlist
	 */
	private void savePlaylist(Playlist playlist, String playlistId) {
		// Null or empty input is reported as ERROR_SAVING with nothing written.
		if (playlist == null || playlistId == null || "".equals(playlistId)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistId, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				if (false) {
					throw (IOException) null;
				}
				playlistStore.save(this, playlistId);
				// SAVED is set before the broadcast so receivers that query getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
				sendBroadcast(broadcastIntent); 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistId, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously; the
	 * worker thread can block here, and readers in other components see the value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();	
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an ERROR intent with an extra <code>EXTRA_STATUS</code> holding the current status,
	 * an extra <code>EXTRA_FILENAME</code> with value <code>playlistId</code> and an extra
	 * <code>EXTRA_PLAYLIST_ID</code> with value <code>newPlaylistId</code>; null values are left out.
	 * 
	 * @param playlistId a string representing the playlist to load
 	 * @see #EXTRA_STATUS
 	 * @see #EXTRA_FILENAME
 	 * @see #EXTRA_PLAYLIST_ID
	 */
	private void broadcastError(String playlistId, String newPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistId != null) errorIntent.putExtra(EXTRA_FILENAME, playlistId);
		if (newPlaylistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Checks if the playlist manager is currently expanding playlists
	 * 
	 * @return true if expanding is in progress 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the playlist manager is currently loading or expanding playlists
	 * 
	 * @return true if loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);  
		return status == PlaylistStatus.LOADING || 
		       status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Checks if the playlist manager is currently saving or expanding playlists
	 * 
	 * @return true if saving or expanding is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);  
		return status == PlaylistStatus.SAVING || 
		       status == PlaylistStatus.EXPANDING; 
	}

	// Overriden methods
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A store in the middle of a save is left running while the service is destroyed; only
		// loads are cancelled.
		if (status != PlaylistStatus.SAVING) { 
			if (playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistId = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistId != null && !"".equals(playlistId)) {
					Playlist loadedPlaylist = loadPlaylist(playlistId, maxAgeMillisecs);
					// Cancellation wins over any loaded result: even a playlist that was read in
					// full is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistId, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast the loaded playlist message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast so receivers
								// can fetch it right away through getCurrentPlaylist.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
								sendBroadcast(broadcastIntent); 
							}
						} else {
							// Broadcast the not loaded message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing was loaded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistId);
							sendBroadcast(broadcastIntent); 
						}
					}
				} else {
					// A missing or empty filename is reported as an error rather than attempting a
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistId, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for 0, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false; 
					// A null filename passes this check, so saving can still be requested and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					/*
					 * This flag is set by onStartCommand to cancel the operation  
					 */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) { 
								// The expanded playlist keeps the source playlist's id and name,
								// and copies its base path, format, genre and artist; only
								// the tracks come from the resource arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.basePath = playlist.basePath;
									playlistExpander.format = playlist.format;
									playlistExpander.genre = playlist.genre;
									playlistExpander.artist = playlist.artist;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// playlistExpander may still hold the builder from an earlier intent when
					// cancellation skipped building a new one.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast the expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told about it.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent); 
						}
						// The save runs only after EXPANDED has been broadcast, so receivers get
						// an expand event and then a separate save event.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again by savePlaylist; the early write also keeps
				// onDestroy from cancelling the store.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * On a CANCEL action, sets the cancelled flag to <code>true</code>, cancels the
	 * running store and expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL intent is handled here instead of being queued, because queued intents run
		// only after the current one finishes.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; 
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// Cancel intents are still passed on to the queue, where onHandleIntent ignores them
		// because they match no action.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
