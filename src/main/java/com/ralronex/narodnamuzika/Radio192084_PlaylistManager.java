/*
 * Runs playlist work on the IntentService's single background worker. LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a full playlist from string-array resources named in the
 * intent, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can read progress
 * through the static helpers without binding to the service. Results reach the UI through
 * broadcasts, and the finished playlist is kept in a static field shared across the process. A
 * CANCEL intent is handled in onStartCommand on the main thread, which flags and cancels the
 * loader or expander that is running.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192084_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers in the process. LOAD and EXPAND replace it on success, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding. Nothing resets it, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio192084_PlaylistManager() {
		super("Radio192084_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the last status written by setStatus from preferences, so it works from any component
	 * even when the service is not running. With no stored STATUS key it returns UNKNOWN, and
	 * valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader from savePlaylist, so it is left
		// alone to let the file write finish, while a loading loader is cancelled.
		if (status != PlaylistStatus.SAVING) { // Don't cancel saving
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state =LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If an intent has been passed in:
		if (intent != null) {
			String action = intent.getAction();
			// Load action.
			if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.LOAD".equals(action)) {
				// Status is published before the file name is checked, so observers see LOADING
				// even for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than one day counts as stale. A value of
				// zero or less turns the age check off in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is tested before the result, so a playlist read just before a
					// CANCEL is dropped and reported as an error. Because && binds tighter than
					// ||, each null check guards only its own call.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Display error.
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Notify the UI via broadcast (loaded)
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Notify the UI via broadcast (not loaded)
						Intent broadcastIntent = new Intent();
						// A null playlist here leaves STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or LOADING if the loader reported failure without
						// throwing. That status travels in the STATUS extra so receivers can tell
						// the cases apart.
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty file name means nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Display error.
					broadcastError(fileName, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist a previous LOAD or setCurrentPlaylist
				// left in the static field. With none, the request ends in ERROR_EXPANDING.
				Playlist playlist = null, unexpandedPlaylist = currentPlaylist;
				boolean save = false;
				String fileName = null;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0); // Resource identifier for files.
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0); // Resource identifier for titles.
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent
							.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a file name
					// that is not empty. A null name passes this test, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					save = (!"".equals(fileName)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before expansion began stops here without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
								// The four arrays are read by resource id and passed to expand
								// together. The unexpanded playlist's artist, base path, format
								// and genre are copied onto the expander first.
								String[] files = res.getStringArray(filesResId), 
										titles = res.getStringArray(titlesResId), 
												descriptions = res.getStringArray(descriptionsResId), 
														trackTypes = res.getStringArray(trackTypesResId);
												expander.artist = unexpandedPlaylist.artist;
												expander.basePath = unexpandedPlaylist.basePath;
												expander.format = unexpandedPlaylist.format;
												expander.genre = unexpandedPlaylist.genre;
												// Expand the playlist:
												playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's cancelled state is checked before the result, so a cancel
					// during expand reports CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Display error.
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Notify the UI
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared field is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// If playlist should be saved:
						if (save) {
							// Status then moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, after the EXPANDED broadcast has been sent.
							savePlaylist(playlist, fileName);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Display error.
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in the shared field. A null playlist or a missing file name
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Used by the cancel and error paths of all three actions. The STATUS extra carries the status
	 * just set, which tells receivers the reason, and the file name and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		// Send the error:
		sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// The loader is kept in a field so that onDestroy and a CANCEL on the main thread can mark
		// it cancelled while load runs on the worker thread.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before the load, so time spent loading does not add to
				// the computed age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliSecs = nowMilliSecs - loader.timestamp;
					// Age is measured from the loader's timestamp. With the default one-day limit,
					// a timestamp 25 hours old is STALE, one 2 hours old is FRESH, and a timestamp
					// in the future, which gives a negative age, is also STALE.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						// The playlist is built from the loader only when it is fresh, so a stale
						// file returns null.
						playlist = loader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This saving loader replaces any loading loader in the field, and onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Display success:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				// Returning here skips the shared error tail below, which covers both rejected
				// arguments and an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Display error.
		broadcastError(fileName, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while an earlier intent is still being handled instead of waiting its turn.
			// The intent is still passed on to the queue.
			if ("com.ralronex.narodnamuzika.Radio192084.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state =LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels the loader or expander again unless a save is
				// running. The worker sees the flags once its current call returns.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the worker
				// continues and getStatus from another component sees it.
				edit.commit();
			}
		}
	}
}
