/*
 * Background service that loads a playlist from a named file, expands the current playlist from
 * string-array resources, or saves it, and works through one queued request at a time on a worker
 * thread. Every state change goes through setStatus, which stores the status name in a private
 * SharedPreferences file; the static helpers read that file, so other components can check
 * progress without a service instance. A loaded or expanded playlist is kept in a static field
 * shared across the process, and each outcome is announced by a broadcast carrying filename,
 * status or playlist id extras. A CANCEL intent is handled in onStartCommand before it is queued,
 * so it can flag the running loader or expander while another request is still in progress.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192153_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus, used as the status extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; in the last
	 * two cases no status is set here, so it stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than after a slow read.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with maxage of one day (86,400,000 ms), a file timestamped two days
					// earlier gives an age of 172,800,000, which marks it STALE and returns null.
					// A timestamp in the future gives a negative age and is also stale, and a
					// maxage of zero or less turns the check off.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name has to match the one used in setStatus.
		SharedPreferences settings = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192153.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast; on success the method returns early after broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192153.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the in-memory status, so it must be called after setStatus; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error = new Intent();
		error.setAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(error);
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last persisted value even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus current = readStatus(cw);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Radio192153_PlaylistManager() {
		super("Radio192153_PlaylistManager");
	}

	@Override
	public void onCreate() {
	   super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish, while a load is flagged cancelled by setting its
		// state directly.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxage = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxage);
					// If any cancel flag is set, the result is discarded even when a playlist was
					// read, and currentPlaylist is left unchanged.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
	    						Intent load = new Intent();
	    						load.setAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    						load.addCategory(Intent.CATEGORY_DEFAULT);
	    						// currentPlaylist is replaced before the broadcast is sent, so
	    						// receivers can fetch it at once.
	    						currentPlaylist = playlist;
	    						load.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	    						sendBroadcast(load);
							}
						} else {
    						Intent notLoaded = new Intent();
							notLoaded.setAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
    						// still LOADING when the loader failed without throwing.
    						notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    						notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    						sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current; if there is none, the error
				// broadcast carries no id.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					String playlist_id = unexpanded.id;
					// The four resource ids default to 0, which is not a valid resource id, so
					// callers have to supply all of them.
					int filesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; a null filename still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL arriving
							// meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								expander.basePath = unexpanded.basePath;
								expander.source = unexpanded.source;
								expander.genre = unexpanded.genre;
								expander.format = unexpanded.format;
								expander.artist = unexpanded.artist;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent expand = new Intent();
							expand.setAction("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expand.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expand.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expand);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	 * waiting behind the running request; the CANCEL intent is still queued afterwards and ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	if ("com.ralronex.narodnamuzika.Radio192153.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        		cancelled = true;
        		if (playlistFile != null) {
        			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
    	        // Stopping the service leads to onDestroy, which repeats the cancel checks.
    	        stopSelf();
        	}
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
