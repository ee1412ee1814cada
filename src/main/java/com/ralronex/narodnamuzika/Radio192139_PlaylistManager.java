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
 * Performs long running load/save/expand operations on the playlists
 */
public class Radio192139_PlaylistManager extends IntentService {
	/**
	 * Broadcast action: a playlist was just loaded from a file. The name of the file is included
	 * in INTENT_FILENAME.
	 */
	public static final String BROADCAST_LOADED_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action: a playlist file could not be used (missing, stale or unreadable). The status
	 * and the file name are included in INTENT_STATUS and INTENT_FILENAME.
	 */
	public static final String BROADCAST_NOT_LOADED_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action: an error occurred or an operation was cancelled. The status is included in
	 * INTENT_STATUS, the file name and the playlist id in INTENT_FILENAME and INTENT_PLAYLIST_ID when known.
	 */
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.broadcast.ERROR";
	/**
	 * Broadcast action: a playlist was just expanded into a complete Playlist. The id of the
	 * playlist is included in INTENT_PLAYLIST_ID.
	 */
	public static final String BROADCAST_EXPANDED_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action: the playlist was written to the file named in INTENT_FILENAME.
	 */
	public static final String BROADCAST_SAVED_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Action for loading a playlist file. Will produce a BROADCAST_LOADED_PLAYLIST when done,
	 * BROADCAST_NOT_LOADED_PLAYLIST if the file could not be used or BROADCAST_ERROR if something
	 * went wrong. The settings for loading are provided as a part of the intent.
	 * Caution! This will replace the current playlist if successful.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.action.LOAD";
	/**
	 * Action for cancelling any currently running services.
	 */
	public static final String ACTION_CANCEL_SERVICE = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.action.CANCEL";
	/**
	 * Action for expanding the playlist that was previously loaded. Will produce
	 * a BROADCAST_EXPANDED_PLAYLIST when done or BROADCAST_ERROR if something went wrong.
	 * The settings for expanding are provided as a part of the intent.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.action.EXPAND";
	/**
	 * Action for saving the current playlist to the file named in INTENT_FILENAME.
	 */
	public static final String ACTION_SAVE_PLAYLIST = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager.action.SAVE";

	/**
	 * Status is kept in shared preferences rather than only in the field, so the static helpers
	 * below can read it from any context without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192139.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Input / Output, filename for loading - INPUT and saving - OUTPUT of a playlist. <code>String</code>
	 */
	public static final String INTENT_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * INPUT, for intents of ACTION_EXPAND_PLAYLIST, indicating if the playlist should be saved
	 * to INTENT_FILENAME after expanding.
	 */
	public static final String INTENT_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * INPUT, contains the max age in milliseconds. Used to determine if the playlist file under
	 * INTENT_FILENAME is too old to use it. <code>Long</code>
	 */
	public static final String INTENT_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * INPUT, resource identifier for an array of music file names. <code>Integer</code>
	 */
	public static final String INTENT_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * INPUT, resource identifier for an array of music track titles/names. <code>Integer</code>
	 */
	public static final String INTENT_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * INPUT, resource identifier for an array of track descriptions. <code>Integer</code>
	 */
	public static final String INTENT_DESCS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * INPUT, resource identifier for an array of track types. <code>Integer</code>
	 */
	public static final String INTENT_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * OUTPUT, contains the status of loading/saving/expanding operations. <code>String</code>
	 */
	public static final String INTENT_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	/**
	 * OUTPUT, holds the id of the playlist that was expanded. <code>String</code>
	 */
	public static final String INTENT_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last status stored by the PlaylistManager.
	 * @param receiverForSender
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper receiverForSender) {
		// Stays UNKNOWN when nothing has been stored yet, for example before the service ever ran.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = receiverForSender.getSharedPreferences(Radio192139_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(Radio192139_PlaylistManager.PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, so renaming a PlaylistStatus constant breaks reading an older stored value.
			status = PlaylistStatus.valueOf(preferences.getString(Radio192139_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks the PlaylistManagers status and determines if any playlist expansion activity
	 * is in progress.
	 * @return
	 */
	static boolean isExpanding(ContextWrapper receiverForSender) {
		PlaylistStatus status = Radio192139_PlaylistManager.readStatus(receiverForSender);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks the PlaylistManagers status and determines if any playlist is being loaded or expanded.
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper receiverForSender) {
		PlaylistStatus status = Radio192139_PlaylistManager.readStatus(receiverForSender);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks the PlaylistManagers status and determines if any playlist is being written to a file
	 * or expanded.
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper receiverForSender) {
		PlaylistStatus status = Radio192139_PlaylistManager.readStatus(receiverForSender);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and the cancel flags must be seen across both.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Static and not volatile, so the current playlist is shared by every instance and outlives
	 * the service; it is written on the worker thread.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	public Radio192139_PlaylistManager() {
		super("Radio192139_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled here, so a playlist file being written is allowed to
		// finish instead of being left half written.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 *
	 * Loads, expands or saves a playlist depending on the action of the intent. The status of
	 * the operation is stored in the shared preferences and the outcome is broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// The status is set first, so isLoadingOrExpanding reports true for the whole
				// load, including the validation of the filename.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Radio192139_PlaylistManager.INTENT_FILENAME);
				// A missing max age defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(Radio192139_PlaylistManager.INTENT_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel can arrive on the main thread while the load runs, so all three
					// cancel signals are checked before the loaded result is used.
					if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(Radio192139_PlaylistManager.BROADCAST_LOADED_PLAYLIST);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so receivers that read getCurrentPlaylist see the new one.
								currentPlaylist = loadedPlaylist;
								notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_FILENAME, filename);
								sendBroadcast(notificationIntent);
							}
						} else {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(Radio192139_PlaylistManager.BROADCAST_NOT_LOADED_PLAYLIST);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here was set inside loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING, and tells receivers why nothing was
							// loaded.
							notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_STATUS, status.name());
							notificationIntent.putExtra(
									Radio192139_PlaylistManager.INTENT_FILENAME, filename);
							sendBroadcast(notificationIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist loadedPlaylist = null;
				Playlist playlist = Radio192139_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					int fileArrayId = intent.getIntExtra(Radio192139_PlaylistManager.INTENT_FILES_RES_ID, 0);
					int titleArrayId = intent.getIntExtra(Radio192139_PlaylistManager.INTENT_TITLES_RES_ID, 0);
					int descArrayId = intent.getIntExtra(Radio192139_PlaylistManager.INTENT_DESCS_RES_ID, 0);
					int typeArrayId = intent.getIntExtra(Radio192139_PlaylistManager.INTENT_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio192139_PlaylistManager.INTENT_FILENAME);
					// A null filename passes this test, but savePlaylist rejects null and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(Radio192139_PlaylistManager.INTENT_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] fileArray = resources.getStringArray(fileArrayId);
								String[] titleArray = resources.getStringArray(titleArrayId);
								String[] descArray = resources.getStringArray(descArrayId);
								String[] typeArray = resources.getStringArray(typeArrayId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.basePath = playlist.basePath;
								expander.format = playlist.format;
								expander.genre = playlist.genre;
								expander.artist = playlist.artist;
								loadedPlaylist = expander.expand(fileArray, titleArray, descArray, typeArray).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander never
					// replaces the current playlist even if build returned one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (loadedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (loadedPlaylist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(Radio192139_PlaylistManager.BROADCAST_EXPANDED_PLAYLIST);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_PLAYLIST_ID, loadedPlaylist.id);
							sendBroadcast(notificationIntent);
						}

						// The save runs on the same worker thread after the broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(loadedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expansion needs a playlist loaded earlier; with none loaded, playlistId
					// stays null and the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Radio192139_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(Radio192139_PlaylistManager.INTENT_FILENAME);
				// A null playlist or an empty filename ends in ERROR_SAVING together with an error
				// broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_SERVICE.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from the given file. The playlist is only returned if the file is not
	 * older than maxAge (a maxAge of 0 or less accepts any age).
	 *
	 * @return the loaded Playlist or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is read before the load, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileAge = now - playlistFile.timestamp;
					// A negative age means the file timestamp lies in the future and is treated as
					// stale. Example: maxAge 86,400,000 and fileAge 90,000,000 gives STALE.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to the filename.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// playlistFile is replaced by the saving loader, so a later cancel, or onDestroy
			// outside of SAVING, targets this instance.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notificationIntent = new Intent();
				notificationIntent.setAction(Radio192139_PlaylistManager.BROADCAST_SAVED_PLAYLIST);
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_FILENAME, filename);
				sendBroadcast(notificationIntent);
				// Returning here skips the error reporting below, which runs for both invalid
				// input and an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(Radio192139_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Radio192139_PlaylistManager.PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast is sent, and a receiver that calls readStatus sees it.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Radio192139_PlaylistManager.BROADCAST_ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because its name becomes the broadcast
		// status.
		notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_STATUS, status.name());
		if (filename != null) {
			notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_FILENAME, filename);
		}
		if (playlistId != null) {
			notificationIntent.putExtra(Radio192139_PlaylistManager.INTENT_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(notificationIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio192139_PlaylistManager.ACTION_CANCEL_SERVICE.equals(action)) {
				// This runs on the main thread at once, not behind the queued intents, so a load
				// or expansion already in progress can see the cancel.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and gets queued, so onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
