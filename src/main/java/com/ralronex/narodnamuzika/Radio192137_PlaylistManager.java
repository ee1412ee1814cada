/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the active playlist in a static field that LOAD and EXPAND replace on success and that
 * EXPAND and SAVE read. Each step records a PlaylistStatus both in memory and in shared
 * preferences, so other components can poll progress through the static helpers. Results go out as
 * broadcasts, with an ERROR broadcast carrying the status at the time of failure. A CANCEL intent
 * is acted on in onStartCommand, which sets a flag and stops the active loader or expander.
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

public class Radio192137_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and by callers of the static accessors; LOAD and
	 * EXPAND assign it just before broadcasting success.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * Hold the most recent loader and expander so a cancel from the main thread can reach work in
	 * progress; each is replaced, not cleared, on its next use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio192137_PlaylistManager() {
		super("Radio192137_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; nothing is persisted until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finished uncancelled, without failure and within the
	 * age limit; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's status left as is when the loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The clock is read before loading, so time spent inside load does not count
				// toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeMillis - loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off, and a negative age
					// counts as stale; with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms earlier gives STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}
	
	/**
	 * Reads the value persisted by setStatus, giving UNKNOWN when none was ever written; valueOf
	 * throws if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192137.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast; only success returns early after PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send PLAYLIST_SAVED broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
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
	 * commit blocks until the value is stored, so a readStatus call made right afterwards sees the
	 * new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192137.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the error status first; a null
	 * filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send ERROR broadcast with error details
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so any component with a ContextWrapper can poll
	 * progress without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running loader is otherwise marked
		// cancelled, and a pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		boolean saveAfterExpanding;
		// Runs on the worker thread, one intent at a time; a null intent or an unrecognised action
		// does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing. Cancelling is handled in onStartCommand.
			}
			else if ("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without a MAX_AGE extra the limit is 1000 * 86400 ms, one day.
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 1000 * 86400);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just as
					// CANCEL arrived is dropped with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Loading FAILED. Send PLAYLIST_NOT_LOADED broadcast with error details.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// Send PLAYLIST_LOADED broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver that calls getCurrentPlaylist
							// sees the newly loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if ((playlist = currentPlaylist) != null) {
					// The id is kept aside so error broadcasts can still name the playlist after
					// the local variable has been set to null.
					String playlistId = playlist.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag to be true and the filename not empty;
					// savePlaylist itself rejects a null name with ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL seen before this point ends the request here, before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources == null)
							playlist = null;
						else if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist keeps basePath, format, genre and artist from the
							// current one, while its tracks come from the four arrays passed to
							// expand.
							expander.basePath = playlist.basePath;
							expander.format = playlist.format;
							expander.genre = playlist.genre;
							expander.artist = playlist.artist;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation takes precedence over both a null and a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Send PLAYLIST_EXPANDED broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, assigned before the broadcast so receivers read the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save happens after PLAYLIST_EXPANDED is sent, so a save failure does
						// not undo the expansion or its broadcast.
						if (saveAfterExpanding) {
							// Save the expanded playlist with the filename provided
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// No current playlist exists, so the ERROR broadcast carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.SAVE".equals(action)) {
				// The playlist saved is whatever currentPlaylist holds when this intent is
				// handled, not when it was sent.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so
		// CANCEL takes effect without waiting behind the running request.
		if (intent != null && "com.ralronex.narodnamuzika.Radio192137.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag lets onHandleIntent report a cancelled status even when the loader or
			// expander had already finished.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// CANCEL is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
