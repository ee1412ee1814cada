/*
 * Runs playlist load, expand and save requests one at a time on the worker thread and keeps the
 * result in a static field that other classes read through getCurrentPlaylist and replace through
 * setCurrentPlaylist. Each request goes through setStatus, which writes the status both to a field
 * and to private shared preferences, so the static getStatus helpers can report progress from any
 * context. Outcomes are announced as broadcasts that carry the filename, the playlist id or the
 * status name. A cancel request is handled in onStartCommand before it is queued, so it can stop
 * the live loader or expander. Expanding works from whatever playlist is current, so it needs an
 * earlier load or a call to setCurrentPlaylist.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist,
 * recording its status in shared preferences.
 */
public class Radio192209_PlaylistManager extends IntentService {
	
	/** 
	 * Broadcast-related constants 
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = 
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_BROADCAST_STATUS = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_BROADCAST_FILENAME = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_BROADCAST_PLAYLIST_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the private preferences file that setStatus writes and getStatus reads; its only key
	 * is EXTRA_STATUS.
	 */
	private static final String EXPANDING_SETTINGS_NAME=
		"com.ralronex.narodnamuzika.Radio192209.PlaylistManager";
	private static final String EXTRA_STATUS = "STATUS";
	
	public Radio192209_PlaylistManager() {
		super("Radio192209_PlaylistManager");
	}

	/**
	 * Set only by a cancel request and not cleared anywhere here, so every later load or expand
	 * handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	
	/** 
	 * Actions for expanding a playlist from a specification
	 */
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	
	/** 
	 * Actions to load a playlist
	 */
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.LOAD";
	
	/** 
	 * Actions to save a playlist
	 */
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.SAVE";
	
	/**
	 * Actions to cancel playlist expanding
	 */
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192209.PlaylistManager.action.CANCEL";
	
	/**
	 * Same string as EXTRA_BROADCAST_FILENAME, so the saved broadcast, which uses this key, is
	 * read the same way as the other broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	/** 
	 * The playlist currently managed by this service
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load and each save; it is volatile because onStartCommand and onDestroy
	 * cancel it from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Copy of the last value passed to setStatus; error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress keeps
		// running; any other pending or running loader, and any expander, is cancelled.
		if ((status != PlaylistStatus.SAVING) 
				&& (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * The cancel action is handled here, so that it takes effect
	 * while another intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and expander even while onHandleIntent is busy with another request; the intent is still
		// passed on and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);					
					// Cancellation is checked after the load returns, and the result is thrown
					// away if the flag, the loader or a leftover cancelled expander says so.
					if (cancelled 
							|| playlistStore != null && playlistStore.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else { 
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, before the
								// broadcast goes out.
								currentPlaylist = loadedPlaylist;
								responseIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
								sendBroadcast(responseIntent);
							}
						} else {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist, or still LOADING if the loader
							// reported failure.
							responseIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
							responseIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
							sendBroadcast(responseIntent);					
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String expandedPlaylistId = null;
				Playlist expandedPlaylist = null;
				// Taken once, so a setCurrentPlaylist call during expansion does not change the
				// source playlist.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {			
					expandedPlaylistId = oldPlaylist.id;
				   
					// All four extras must be string-array resource ids; any extra that is absent
					// reads as 0.
					final int filesResId 
						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId 
						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId 
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId 
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					
					// Checked before any resources are read, so a cancel that arrived before this
					// request skips the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander for each request, stored in the field so that
							// onStartCommand and onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);								
								// The expanded playlist keeps the source playlist's base path,
								// format, genre and artist.
								playlistExpander.basePath = oldPlaylist.basePath;
								playlistExpander.format = oldPlaylist.format;
								playlistExpander.artist = oldPlaylist.artist;
								playlistExpander.genre = oldPlaylist.genre;
								expandedPlaylist
									= playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();								
							}
						}							
					}					

					// A cancelled expander takes precedence over a built result, so a cancel
					// during expand discards the result and leaves currentPlaylist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers that call getCurrentPlaylist
							// see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(responseIntent);
						}
							
						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVED or ERROR_SAVING, and a
							// second broadcast follows.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// There was no current playlist to expand, so no id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this request runs; a null playlist ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is already handled in onStartCommand
			}
		}
	}

	/** 
	 * Load a playlist from the specified file, unless it is older than maxAgeMillis
	 * @param filename a filename
	 * @param maxAgeMillis the maximum age of the stored playlist, or 0 or less for no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// Returns null unless the file loads and is fresh enough; the status explains which case
		// applied.
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();


		//PAY ATTENTION, WE DO NOT ALWAYS LOAD FROM THE SPECIFIED 
		//FILENAME BUT TAKE INTO ACCOUNT MAX_AGE
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// request.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					result = null;
				} else {
					//TODO: take into account the overflow of currentTime 
					long age = currentTime - playlistStore.timestamp;
					
					// Example: with a limit of 86,400,000 ms and a file stamped 25 hours ago, the
					// age is 90,000,000 ms, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also stale, and a limit of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file has already been read by load; building the playlist waits
						// until the age check passes.
						result = playlistStore.getPlaylist(this);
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
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status from preferences rather than from the service, so it works while the
	 * service is not running; it returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
			
		SharedPreferences setting = contextWrapper.getSharedPreferences(
				EXPANDING_SETTINGS_NAME, Context.MODE_PRIVATE
		);
		
		if (setting!=null&&setting.contains(EXTRA_STATUS)) {
			status = PlaylistStatus.valueOf(
					setting.getString(
							EXTRA_STATUS, 
							PlaylistStatus.UNKNOWN.name()
					)
			);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True while a load or an expansion is running; a save is not counted.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Change the current playlist - this allows using a playlist from 
	 * elsewhere in memory (as opposed to a READ operation from a file). 
	 * This method leaves the status of the manager unchanged.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
		// broadcast below.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist and goes into the field, so that onDestroy can see
			// that a save is running.
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore == null) {
				return;
			}
			try {
				if (false) throw new IOException();
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);								
				Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(responseIntent);
				// Returning here skips the error path below, which is reached only on bad input or
				// an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set and store current status of playlist manager in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// Uses commit, which writes synchronously, so the stored status is already updated when
		// the following broadcast reaches receivers that call getStatus.
		this.status = status;
		
		SharedPreferences settings = 
			getSharedPreferences(
					EXPANDING_SETTINGS_NAME, Context.MODE_PRIVATE
			);
		if (settings != null) {
			SharedPreferences.Editor preferenceEditor = settings.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(EXTRA_STATUS, status.name());
				preferenceEditor.commit();
			}
		}
	}
	
	/** 
	 * Broadcast an error with any known context, including the playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntentError = new Intent();
		responseIntentError.setAction(ACTION_BROADCAST_ERROR);
		responseIntentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, so receivers can tell failures and cancellations
		// apart; the filename and id are added only when known.
		responseIntentError.putExtra(EXTRA_BROADCAST_STATUS, status.name());
		if (filename != null) {
			responseIntentError.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntentError.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(responseIntentError);
	}
	
	
}
