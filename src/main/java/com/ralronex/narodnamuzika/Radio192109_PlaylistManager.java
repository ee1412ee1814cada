/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with track arrays from string-array resources, and saves a
 * playlist. Each step writes a PlaylistStatus to a volatile field and to private
 * SharedPreferences. Other components read that status through the static getStatus, isLoading,
 * isExpanding and isSaving helpers. The result is kept in a static field, which receivers read
 * with getCurrentPlaylist after the matching broadcast arrives. Cancel requests are handled on the
 * main thread in onStartCommand, which flags the loader or expander that the worker is using.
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

public class Radio192109_PlaylistManager extends IntentService {
	static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager";
	static final String PREF_NAME_STATUS = "STATUS";
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.action.SAVE";
	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192109.PlaylistManager.broadcast.ERROR";
	/**
	 * This is shared by every instance and by callers on other threads, and onHandleIntent
	 * replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields below are written by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent reads them on the worker thread, so a cancel becomes visible to the
	 * running job.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * This holds an in-memory copy of the last value passed to setStatus, and broadcastError and
	 * the NOT_LOADED broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns the playlist only when the file loads without cancel or failure and is young enough;
	 * otherwise it returns null. The age is measured from a time taken before load starts: with
	 * maxAge 86400000 and a file timestamp 25 hours old, age is 90000000, so status becomes STALE
	 * and the result is null. A maxAge of zero or less accepts any age, while a negative age (a
	 * future timestamp) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel or failure no status is set here, so the caller's LOADING stays in
				// place.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * Reads the persisted status so any component can ask without binding to the service; a stored
	 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_NAME_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;	
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
	 * error broadcast, and an IOException from save ends the same way. Success returns early,
	 * before the error path.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so the status is stored before any following broadcast and a
	 * receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Reports the current status field, so setStatus must be called first for the broadcast to
	 * carry the right reason.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts here too, matching an expand that ends in savePlaylist when
	 * saveAfterExpanding is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	
	public Radio192109_PlaylistManager() {
		super("Radio192109_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// Leave the file operation alone while the playlist is being saved.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age = 24 hours
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// cancelled is set by onStartCommand and never cleared, so after a cancel any
					// later LOAD handled by this instance reports CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so a receiver that calls
							// getCurrentPlaylist on this broadcast gets it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
						// without an exception.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlistToBroadcast = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// A missing id extra leaves 0, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, and !"".equals(null) is true, so the flag
					// alone enables the save; savePlaylist then turns the null filename into
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// This check comes before any expand work, so a cancel that arrived earlier
					// returns without touching currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] fileTitles = resources.getStringArray(titlesResId);
								String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								expander.basePath = playlistToExpand.basePath;
								expander.genre = playlistToExpand.genre;
								expander.source = playlistToExpand.source;
								expander.artist = playlistToExpand.artist;
								playlistToBroadcast = expander.expand(fileNames, fileTitles, fileDescriptions, trackTypeNames).build();
							}
						}
					}
					
					// A cancel during expand is seen through the expander and wins over any
					// playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistToBroadcast != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistToBroadcast != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// and before the optional save.
							currentPlaylist = playlistToBroadcast;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToBroadcast.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistToBroadcast, filename);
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
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action is completed in onStartCommand().
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy, so it flags the
		// active loader and expander directly; stopSelf then ends the service, which runs
		// onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
