/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * action intents, and reports each outcome through broadcasts. onHandleIntent dispatches by
 * action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from four resource string arrays through Playlist.PlaylistExpander, and SAVE writes
 * the current playlist. The loaded or expanded playlist is kept in a static field that other
 * components read. Each phase's status is persisted in SharedPreferences so callers can query it
 * through the static helpers. Cancellation arrives through onStartCommand, which sets volatile
 * flags that the worker checks after each long step.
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

public class Radio192088_PlaylistManager extends IntentService {
	/**
	 * Action strings are matched with equals in onHandleIntent, except ACTION_CANCEL, which takes
	 * effect in onStartCommand.
	 */
	static final String ACTION_LOAD =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry
	 * EXTRA_STATUS holding a PlaylistStatus name.
	 */
	static final String BROADCAST_ERROR =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.ralronex.narodnamuzika.Radio192088.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_STATUS =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent the age limit is one day; zero or a negative value turns the
	 * staleness check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file holds a single key, PREF_STATUS, whose value is the enum name written
	 * by setStatus.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192088.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a service instance; it is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever loader was created last, for loading or for saving, so that onDestroy and
	 * onStartCommand can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load finishes without cancellation or failure and its
	 * timestamp is within maxAge; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status left unchanged if the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the measured age.
				final long curTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = curTime -
						playlistStore.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms before curTime give age
					// 90000000, so the playlist is STALE; a timestamp later than curTime gives a
					// negative age and is stale as well.
					if (maxAge > 0 && (age < 0 ||
						 age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * These helpers read only the persisted value, so a phase stopped before its final setStatus
	 * keeps reporting its in-progress status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio192088_PlaylistManager() {
		super("Radio192088_PlaylistManager");
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore with a loader wrapping the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(
				playlist);
			if (playlistStore != null)
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(response);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * The field is updated first, then persisted with commit, which writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must expect either extra
	 * to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			response.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(response);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked CANCELLED through its state field,
		// except during SAVING, so that a save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
			(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so observers see activity
				// right away.
				setStatus(PlaylistStatus.LOADING);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86400000 ms, one day; this product fits in int arithmetic
				// without overflow.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence: a playlist that was loaded before the cancel
				// arrived is discarded and CANCELLED_LOADING is reported.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
						Intent response;
						if (playlist != null) {
							response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(response);
						}
				} else {
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING after a failure that threw nothing.
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(response);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the static playlist, so a successful LOAD or a
				// setCurrentPlaylist call must come first; otherwise it ends in ERROR_EXPANDING
				// with no ids.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist result = null;
					// The id is captured now because the error broadcasts below send it even when
					// no result is built.
					final String playlistId = playlist.id;
					// A missing resource id extra stays 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// still runs and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(
						filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancellation is checked before any resource arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null)
						;
					else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies basePath, format, genre and artist from the source
								// playlist so the expanded playlist keeps them.
								playlistExpander.basePath = playlist.basePath;
								playlistExpander.format = playlist.format;
								playlistExpander.genre = playlist.genre;
								playlistExpander.artist = playlist.artist;
								// The result stays null if getResources returned null, which leads
								// to ERROR_EXPANDING below.
								result = playlistExpander.
									expand(files,
										titles, descriptions,
										trackTypes).
									build();
							}
						}
					}
					
					// Checked first because a cancel during expand or build may still leave a
					// non-null result.
					if (playlistExpander != null &&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent response;
						if (result != null) {
							response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// that announces its id.
							currentPlaylist = result;
							response.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(response);
						}
						
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent processes queued intents one at a time, so
		// it would see CANCEL only after the running job ended; the intent still goes to super,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
