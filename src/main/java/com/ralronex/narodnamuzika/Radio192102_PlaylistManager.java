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
 * Load, expand and save playlists using different IntentService actions. 
 * 
 * <ul>
 * <li>Each action is added to a queue and processed in a background thread.</li>
 * <li>The started action sends a broadcast on the status of the load, expand 
 * or save, which contains the name of the file loaded or saved and/or the 
 * ID of the expanded playlist.</li> 
 * <li>Running actions can be canceled by sending a CANCEL action to 
 * the service.</li>
 * </ul>
 * 
 * <p>The loaded and expanded playlists get saved to a static currentPlaylist.</p> 
 * 
 * <p>Possible IntentService actions:</p>
 * 
 * <ul>
 * <li>LOAD: loads a playlist from a file. 
 * The file name is sent in the "FILENAME" extra, the maximum file age 
 * in the "MAX_AGE_MILLISECS" extra.</li>
 * <li>EXPAND: expands the currently loaded playlist with the string array 
 * resources given in the "FILES_RES_ID", "TITLES_RES_ID", 
 * "DESCRIPTIONS_RES_ID" and "TRACK_TYPES_RES_ID" extras; 
 * saves it to "FILENAME" if "SAVE_AFTER_EXPANDING" is set.</li>
 * <li>CANCEL: cancels the running load or expand and stops the service.</li>
 * <li>SAVE: saves the current playlist to the file 
 * stored in the intent's extra "FILENAME".</li>
 * </ul> 
 *  
 * <p>Possible broadcast actions:</p>
 * 
 * <ul>
 * <li>PLAYLIST_LOADED</li>
 * <li>PLAYLIST_NOT_LOADED</li>
 * <li>PLAYLIST_EXPANDED</li>
 * <li>PLAYLIST_SAVED</li>
 * <li>ERROR</li>
 * </ul>
 * 
 * <p>Possible broadcast extras:</p>
 * <ul>
 * <li>"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID"</li>
 * <li>"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"</li>
 * <li>"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"</li>
 * </ul>
 */
public class Radio192102_PlaylistManager extends IntentService {

	/** Prefix of the action and broadcast names. */
	static final String CLASSNAME = "com.ralronex.narodnamuzika.Radio192102."; //$NON-NLS-1$

	/** Intent service: actions. */
	static final String ACTION_LOAD = CLASSNAME + "PlaylistManager.action.LOAD"; //$NON-NLS-1$
	static final String ACTION_EXPAND = CLASSNAME + "PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	static final String ACTION_SAVE = CLASSNAME + "PlaylistManager.action.SAVE"; //$NON-NLS-1$
	static final String ACTION_CANCEL = CLASSNAME + "PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/** Intent service: intent extra keys. */
	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/** Intent service: broadcast messages. */
	static final String BROADCAST_PLAYLIST_LOADED = CLASSNAME + "PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASSNAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_EXPANDED = CLASSNAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_SAVED = CLASSNAME + "PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_ERROR = CLASSNAME + "PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * Status is kept in its own private preferences file under this name, so getStatus() can read
	 * it from any ContextWrapper while the service is not running.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192102.PlaylistManager"; //$NON-NLS-1$

	/**
	 * The currently loaded or expanded playlist. 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand(); it is never reset, so once set it stays set for
	 * the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/** The status of the last intent received. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create the IntentService.
	 */
	public Radio192102_PlaylistManager() {
		super("Radio192102_PlaylistManager"); //$NON-NLS-1$
	} /* Radio192102_PlaylistManager(). */

	/**
	 * Getter.
	 *
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist from a file.
	 *
	 * @param _filename <code>String</code>: the playlist file name
	 * @param _maxAgeMillis <code>long</code> in milliseconds:
	 * maximum amount of time allowed between the current time stamp 
	 * and the time stamp of the _filename; 0 or less for no limit
	 * 
	 * @return the <code>Playlist</code> loaded, or null
	 */
	private Playlist loadPlaylistFile(String _filename, long _maxAgeMillis) {
		// Stays null on stale, missing, failed or cancelled loads; the caller reads status to tell
		// them apart.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Current time, to compare with the file's time stamp.
				final long now = System.currentTimeMillis();
				loader.load(this, _filename);
				// Only go on if the loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeOfLastFileUpdate = loader.timestamp;
					// Test file update timestamp
					long fileUpdateTimestampDiff = now - timeOfLastFileUpdate;
					// A time stamp in the future (negative difference) also counts as stale.
					// Example: max age 86400000 ms and a file saved 90000000 ms ago gives STALE.
					if (_maxAgeMillis > 0 && (fileUpdateTimestampDiff < 0 || fileUpdateTimestampDiff > _maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the saved playlist.
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException _e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException _e) {
				_e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	} /* loadPlaylistFile(). */
	
	/**
	 * Reads the persisted status, not the field, so callers outside the service see the last state
	 * any instance wrote; UNKNOWN if none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper _context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = _context.getSharedPreferences(Radio192102_PlaylistManager.PREFS_NAME,
																		Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) { //$NON-NLS-1$
				// valueOf() throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
			}
		}
		return playlistStatus;
	} /* getStatus(). */

	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}

	/**
	 * A null playlist or a null or empty file name sets ERROR_SAVING and broadcasts ERROR instead
	 * of saving.
	 */
	private void savePlaylist(Playlist _playlist, String _fileName) {
		boolean errorSaving = false;
		if (_playlist == null || _fileName == null || "".equals(_fileName)) { //$NON-NLS-1$
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(_playlist);
			if (loader != null) {
				try {
					loader.save(this, _fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(Radio192102_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Radio192102_PlaylistManager.EXTRA_FILENAME, _fileName);
					sendBroadcast(i);
				} catch (IOException _e) {
					_e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_fileName, null);
		}
	}

	/**
	 * Save the status.
	 *
	 * @param _status the status
	 */
	private void setStatus(PlaylistStatus _status) {
		// The field is updated first so broadcastError() reports this status; commit() writes
		// synchronously, so getStatus() sees it as soon as this returns.
		status = _status;
		SharedPreferences settings = getSharedPreferences(Radio192102_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error status.
	 *
	 * @param _filename the _filename
	 * @param _playlistId the _playlist id
	 */
	private void broadcastError(String _filename, String _playlistId) {
		Intent i = new Intent();
		i.setAction(Radio192102_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever was set last, so callers must set the error status before
		// broadcasting.
		i.putExtra(Radio192102_PlaylistManager.EXTRA_STATUS, status.name());
		if (_filename != null) {
			i.putExtra(Radio192102_PlaylistManager.EXTRA_FILENAME, _filename);
		}
		if (_playlistId != null) {
			i.putExtra(Radio192102_PlaylistManager.EXTRA_PLAYLIST_ID, _playlistId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper _context) {
		return getStatus(_context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} 
	
	static boolean isSavingOrExpanding(ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} 

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels the running load (unless saving) or expansion.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions are cancelled on
		// destroy.
		if (status == PlaylistStatus.SAVING) {
		} else {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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

	/**
	 * Handle the intent based on its action.
	 * @param _intent 
	 */
	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent != null) {
			final String action = _intent.getAction();
			if (Radio192102_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = _intent.getStringExtra(Radio192102_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is treated as stale.
				final long maxAgeMillis = _intent.getLongExtra(Radio192102_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// If the intent has no valid filename, exit.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					boolean updatePlaylistCache = true;
					final Playlist newPlaylist = loadPlaylistFile(filename, maxAgeMillis);
					// Any cancellation seen after the load, by flag, loader or an earlier
					// expander, discards the result instead of caching it.
					if (cancelled) {
						updatePlaylistCache = false;
					} else {
						if (loader != null) {
							if (loader.isCancelled()) {
								updatePlaylistCache = false;
							}
						}
						if (expander != null) {
							if (expander.isCancelled()) {
								updatePlaylistCache = false;
							}
						}
					}
					if (!updatePlaylistCache) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Cache the new Playlist.
						if (newPlaylist == null) {
							// NOT_LOADED carries the status, so receivers can tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							Intent i = new Intent();
							i.setAction(Radio192102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Radio192102_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(Radio192102_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						} else {
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(Radio192102_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced before the broadcast, so receivers of
								// PLAYLIST_LOADED always see the new playlist.
								setCurrentPlaylist(newPlaylist);
								i.putExtra(Radio192102_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
					}
				}
			} else if (Radio192102_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = Radio192102_PlaylistManager.getCurrentPlaylist();
				if (basePlaylist != null) {
					final String currentPlaylistId = basePlaylist.id;
					// 0 is the default when an extra is missing, and getStringArray(0) then throws
					// Resources.NotFoundException.
					final int audioFilesResId = _intent.getIntExtra(Radio192102_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = _intent.getIntExtra(Radio192102_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = _intent.getIntExtra(Radio192102_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = _intent.getIntExtra(Radio192102_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistSaveFilename = _intent.getStringExtra(Radio192102_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist() then rejects it and
					// broadcasts ERROR.
					final boolean save = !"".equals(newPlaylistSaveFilename) && _intent.getBooleanExtra(Radio192102_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					Playlist newPlaylist = null;
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist == null) {
						newPlaylist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							newPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(currentPlaylistId, basePlaylist.name);
							if (expander == null) {
								newPlaylist = null;
							} else {
								final String[] audioFiles = res.getStringArray(audioFilesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.format = basePlaylist.format;
								expander.artist = basePlaylist.artist;
								expander.genre = basePlaylist.genre;
								expander.basePath = basePlaylist.basePath;
								// Expand the tracks and get the new playlist.
								newPlaylist = expander.expand(audioFiles, titles, descriptions, types).build();
							}
						}
					}
					boolean updatePlaylistCache = true;
					// expander may still hold an instance from an earlier EXPAND when this one did
					// not create a new one.
					if (expander != null) {
						if (expander.isCancelled()) {
							updatePlaylistCache = false;
						}
					}
					if (!updatePlaylistCache) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// Cache the new Playlist.
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(Radio192102_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								i.putExtra(Radio192102_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								sendBroadcast(i);
							}
							// Saving happens only after the expanded playlist is cached and
							// broadcast, so a failed save does not undo the expansion.
							if (save) {
								savePlaylist(newPlaylist, newPlaylistSaveFilename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio192102_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set before the call so onDestroy() leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), _intent.getStringExtra(Radio192102_PlaylistManager.EXTRA_FILENAME));
			} else if (Radio192102_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	} /* onHandleIntent(). */

	/*
		 * (non-Javadoc)
		 *
		 * @see android.app.Service#onStartCommand(
		 * android.content.Intent, int, int)
		 */
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		if (_intent != null
				&& Radio192102_PlaylistManager.ACTION_CANCEL.equals(_intent.getAction())) {
			// Handled here because onHandleIntent() runs queued intents one at a time, so a CANCEL
			// placed in the queue would only arrive after the work it is meant to stop.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// super.onStartCommand() still queues the CANCEL intent, and onHandleIntent() ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(_intent, _flags, _startId);
	}

} /* class Radio192102_PlaylistManager. */
