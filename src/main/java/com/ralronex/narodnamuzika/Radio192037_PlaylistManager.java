package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads playlists from files, expands
 * playlists and saves playlists to files
 */
public class Radio192037_PlaylistManager extends
		IntentService {
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager.broadcast.ERROR";

	static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.ralronex.narodnamuzika.Radio192037.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * The currently loaded playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * the status of the playlist manager.
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * the playlist loader object
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * the playlist expander object
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * if the playlist loading/expanding should be cancelled
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * creates an instance of the Radio192037_PlaylistManager object
	 */
	public Radio192037_PlaylistManager() {
		super("Radio192037_PlaylistManager");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here, before the intent is queued, because onHandleIntent runs
		// intents one at a time on a worker thread and would only see the cancel after the running
		// load or expand had finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel the running task
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, the cancel included, is still passed on to the queue, so onHandleIntent
		// has to tolerate ACTION_CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// cancel running task
		if (status != PlaylistStatus.SAVING) {
			// A loader that is only saving is left running so the file is not cut off halfway; the
			// expander is cancelled whatever the status.
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader
							.isRunning())) {
				// not saving the playlist so we can cancel the playlist loader
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, that is 24 h × 3600 s × 1000 ms, one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// check to see if there is a valid file to be loaded
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(
							filename,
							maxAgeMillisecs);
					// The flag and both helper objects are checked because a cancel can come in by
					// any of these routes while loadPlaylist is blocking.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						// everything is ok
						if (newPlaylist != null) {
							// send broadcast message Radio192037.PlaylistManager.PLAYLIST_LOADED
							sendBroadcastPlaylistLoaded(filename,
									newPlaylist);
						} else {
							// there was some kind of error loading the file
							// send broadcast message Radio192037.PlaylistManager.PLAYLIST_NOT_LOADED
							sendBroadcastPlaylistNotLoaded(filename);
						}
					} else {
						// cancel was clicked
						// send broadcast message Radio192037.PlaylistManager.ERROR
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancelled load always reports through ERROR and never through
						// PLAYLIST_NOT_LOADED, even when a playlist was read.
						broadcastError(filename, null);
					}
				} else {
					// no file to be loaded
					// send broadcast message Radio192037.PlaylistManager.ERROR
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied into a local once so that a concurrent
				// setCurrentPlaylist cannot change the playlist partway through expanding.
				final Playlist currPl = currentPlaylist;
				Playlist newPlaylist = null;
				if (currPl != null) {
					final String origPlaylistID = currPl.id;
					// A missing resource ID arrives as 0, and getStringArray(0) throws
					// Resources.NotFoundException, which this method does not catch.
					final int playlistFilesResID = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResID = intent
							.getIntExtra(EXTRA_TRACK_TITLES_RES_ID,
									0);
					final int trackDescriptionsResID = intent
							.getIntExtra(
									EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, but savePlaylist rejects it later and then
					// reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						// cancel was pressed
						newPlaylist = null;
						// send broadcast message Radio192037.PlaylistManager.ERROR
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPl.id);
						return;
					} else if (currPl != null) {
						// the resource arrays hold the files, titles,
						// descriptions and types of the tracks to be expanded
						final Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it from other threads while expand() runs.
							playlistExpander = new Playlist.PlaylistExpander(
									currPl.id,
									currPl.name);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(playlistFilesResID);
								final String[] titles = res
										.getStringArray(trackTitlesResID);
								final String[] descriptions = res
										.getStringArray(trackDescriptionsResID);
								final String[] types = res
										.getStringArray(trackTypesResID);
								playlistExpander.basePath = currPl.basePath;
								playlistExpander.format = currPl.format;
								playlistExpander.genre = currPl.genre;
								playlistExpander.artist = currPl.artist;
								newPlaylist = playlistExpander
										.expand(files, titles,
												descriptions, types)
										.build();
							}
						}
					}
					// Cancellation is checked before success, so a playlist that an interrupted
					// expand returns is thrown away and not broadcast.
					if ((playlistExpander != null && playlistExpander
							.isCancelled())) {
						// cancel was pressed
						// send broadcast message Radio192037.PlaylistManager.ERROR
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id is the one read before expanding, so the error names the playlist
						// that was asked for.
						broadcastError(null, origPlaylistID);
					} else if (newPlaylist != null) {
						// expansion is a success
						setStatus(PlaylistStatus.EXPANDED);
						// send broadcast message Radio192037.PlaylistManager.PLAYLIST_EXPANDED
						sendBroadcastPlaylistExpanded(newPlaylist);
						if (savePlaylist) {
							// The save happens after the EXPANDED broadcast, so EXPANDED can be
							// followed by either SAVED or ERROR.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// expansion error. send broadcast message Radio192037.PlaylistManager.ERROR
						broadcastError(null,
								origPlaylistID);
					}
				} else {
					// currPl is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send broadcast message Radio192037.PlaylistManager.ERROR
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When no playlist has been loaded or expanded yet, currentPlaylist is null and
				// the save fails with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * loads the playlist specified by the parameter <code>filename</code>.
	 * The playlist object built from this file will not be saved into the 
	 * static {@link Radio192037_PlaylistManager#currentPlaylist} variable.
	 * this static variable will be set in
	 * {@link Radio192037_PlaylistManager#onHandleIntent(Intent)} when the 
	 * broadcast message Radio192037.PlaylistManager.PLAYLIST_LOADED is sent.
	 * @param filename the name of the file that is to be loaded
	 * @param maxAge the maximum age allowed for the file. if the file is 
	 * older than this the method will consider the file stale and return null
	 * @return the loaded playlist, null if the file is stale, not found
	 * or could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// The loader goes into the field before load() starts, so a cancel can reach it while it
		// is loading.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();

				playlistLoader
						.load(this, filename);
				if (!playlistLoader
						.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A maxAge of 0 or less turns off the age check. A negative age, meaning a
					// timestamp in the future, is treated as stale. Example: maxAge 86400000 and
					// age 90000000 gives STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// before the IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * saves the playlist into the file specified by the parameter.
	 * @param p the playlist to be saved
	 * @param filename the name of the file into which the playlist must 
	 * be saved
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// Any rejected input falls through to the error status and ERROR broadcast at the end of
		// the method.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving replaces the loader field, so a later cancel or onDestroy acts on this save
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(
					p);
			if (playlistLoader != null) {
				try {
					playlistLoader
							.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send broadcast message Radio192037.PlaylistManager.PLAYLIST_SAVED
					sendBroadcastPlaylistSaved(filename);
					// This return is what keeps a successful save from reaching the error path
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * sets the status of the Playlist Manager in
	 * {@link Radio192037_PlaylistManager#status} and also
	 * to the application preferences
	 * @param status the value to be assigned to the status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is also written to preferences, so the static checks can read it from other
		// components without binding to the service.
		this.status = status;
		final SharedPreferences pref = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null) {
				prefEdit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows.
				prefEdit.commit();
			}
		}
	}

	/**
	 * gets the status of the Playlist Manager from the application preferences
	 * @param context the ContextWrapper object
	 * @return the playlist manager status. if the preference is not found 
	 * returns PlaylistStatus#UNKNOWN.
	 * @see PlaylistStatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name does not match any
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * send the broadcast message
	 * Radio192037.PlaylistManager.PLAYLIST_LOADED
	 * @param filename the name of the loaded playlist file
	 * @param playlist the loaded playlist
	 */
	private void sendBroadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sendBroadcast, so receivers can read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * send the broadcast message
	 * Radio192037.PlaylistManager.PLAYLIST_NOT_LOADED
	 * @param filename the name of the playlist file
	 */
	private void sendBroadcastPlaylistNotLoaded(
			final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one left by loadPlaylist, such as STALE, NOT_FOUND or
		// ERROR_LOADING, so receivers can tell why loading failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * send the broadcast message
	 * Radio192037.PlaylistManager.PLAYLIST_EXPANDED
	 * @param newPlaylist the playlist that was expanded
	 */
	private void sendBroadcastPlaylistExpanded(
			final Playlist newPlaylist) {
		if (newPlaylist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before receivers are told about it.
			currentPlaylist = newPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * send the broadcast message
	 * Radio192037.PlaylistManager.PLAYLIST_SAVED
	 * @param filename the name of the file into which the playlist
	 * was saved
	 */
	private void sendBroadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * send the broadcast message Radio192037.PlaylistManager.ERROR
	 * @param filename the name of the playlist file, may be null
	 * @param playlistID the ID of the playlist, may be null
	 */
	private void broadcastError(final String filename,
			final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is always present; the filename and id extras are added only when they are
		// non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
					playlistID);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * returns the current playlist
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * sets the current playlist
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192037_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * checks to see if the playlist manager is expanding a playlist
	 * @param context the ContextWrapper object
	 * @return true if the status is PlaylistStatus#EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * checks to see if the playlist manager is loading or expanding a playlist
	 * @param context the ContextWrapper object
	 * @return true if the status is PlaylistStatus#LOADING or if it is
	 * PlaylistStatus#EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// These checks read the stored status, so a service that was killed mid-task can leave
		// LOADING or EXPANDING stored until the next setStatus.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * checks to see if the playlist manager is saving or expanding a playlist
	 * @param context the ContextWrapper object
	 * @return true if the status is PlaylistStatus#SAVING or if it is
	 * PlaylistStatus#EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
