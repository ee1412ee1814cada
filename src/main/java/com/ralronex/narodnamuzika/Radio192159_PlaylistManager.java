/*
 * Runs as an IntentService that loads, expands and saves one shared playlist and cancels that
 * work, handling one queued intent at a time on a worker thread. LOAD reads a playlist file and
 * keeps it only if it is young enough. EXPAND builds a new playlist from the current one and four
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. CANCEL
 * is acted on in onStartCommand, on the main thread, by flagging the running loader or expander.
 * Each step records a status both in a field and in SharedPreferences, so static helpers can query
 * it from other components, and reports its outcome by broadcast.
 */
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

public class Radio192159_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand and is read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status; broadcastError reads it, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running loader or expander
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio192159_PlaylistManager() {
		super("Radio192159_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loaded and its age is acceptable; it returns null when
	 * the load was cancelled or failed, the file is stale or missing, or an IOException occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long now = 0L;
		long fileModified = 0L;
		long fileAge = 0L;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				fileModified = loader.timestamp;
				// Example: with maxAge one day (86,400,000 ms) and a file written two hours ago,
				// fileAge is 7,200,000 and the playlist is FRESH; at two days old it is STALE and
				// null is returned; a negative age (timestamp in the future) is STALE unless
				// maxAge <= 0.
				fileAge = now - fileModified;

				// a non-positive maxAge accepts a playlist of any age
				if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Reads the persisted status so callers need only a context, not the service; it is UNKNOWN
	 * when nothing is stored, and valueOf throws IllegalArgumentException for a stored name that
	 * is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192159.PlaylistManager", Context.MODE_PRIVATE);
		String statusName;
		
		if (sp != null && sp.contains("STATUS")) {
			statusName = sp.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return currentStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING. Success
	 * sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and an IOException reports
	 * ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveError = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);				
					setStatus(PlaylistStatus.SAVED);
				
					// send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					saveError = true;
					e.printStackTrace();				
				}
			}
		} else {
			saveError = true;
		}
		
		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		// save to preferences
		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192159.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", playlistStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name; the filename and playlist id extras are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);		
	}
	
	/**
	 * Each of these helpers checks the persisted status rather than the field, so they work from
	 * any component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);		
		result = (status == PlaylistStatus.EXPANDING);

		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus result2 = readStatus(context);		
		result = (result2 == PlaylistStatus.LOADING || 
				result2 == PlaylistStatus.EXPANDING);

		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);		
		result = (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a save in progress is not cut short; the
		// expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		String action = null;
		String filename = null;
		String playlistId = null;
		String[] urls;
		String[] titles;
		String[] tracks;
		String[] trackTypes;
		int filesResId;
		int titlesResId;
		int tracksResId;
		int trackTypesResId;
		Resources resources;
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			action = intent.getAction();
		
			// LOAD sets LOADING first, so isLoadingOrExpanding is true while the file is read.
			if ("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than one day is treated as stale.
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {				
					playlist = loadPlaylist(filename, maxAge);				
					
					// Cancellation is checked before the result, so a cancel that arrives during
					// loading discards even a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || 
								(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else if (playlist != null) {
						if (playlist != null) {
							// send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}				
					} else {
						// send broadcast
						Intent broadcast = new Intent();
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader failed.
						broadcast.setAction("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist from an earlier LOAD or EXPAND; without one it
				// reports ERROR_EXPANDING.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					resources = null;
					// Each of the four IDs must name a string-array resource, because they are
					// passed to getStringArray without a check.
					filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					tracksResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename also reads the flag, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A cancel that arrived before expansion started ends the intent here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								urls = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								tracks = resources.getStringArray(tracksResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Uses a local copy of the volatile field, so configuring the
								// expander and calling expand act on one object.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.basePath = playlist.basePath;
								currentExpander.genre = playlist.genre;
								currentExpander.format = playlist.format;
								currentExpander.artist = playlist.artist;
								// The expander takes the id and name from its constructor and the
								// base path, genre, format and artist from the source; its result
								// replaces currentPlaylist only in the success branch below.
								playlist = currentExpander.expand(urls, titles, tracks, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
						
					// Checked after expand, so a cancel during expansion discards the built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// send broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192159.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing - cancel call was handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can interrupt work already in
	 * onHandleIntent; the CANCEL intent is still passed to super and reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancelRequested;
		
		if (intent != null) {			
			cancelRequested = "com.ralronex.narodnamuzika.Radio192159.PlaylistManager.action.CANCEL".equals(intent.getAction());
			if (cancelRequested) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, which it reports
					// through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
