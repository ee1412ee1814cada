/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reports each
 * outcome by broadcast, and stores its progress as a PlaylistStatus name in private
 * SharedPreferences so other components can poll it through the static is-helpers. The playlist
 * that was loaded or expanded is kept in a static field that callers share through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND reads that field and SAVE writes it out, so a
 * LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which marks the loader and expander cancelled and stops the service.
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

public class Radio192077_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.action.CANCEL";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in int arithmetic; LOAD uses
	 * it when the intent has no EXTRA_MAX_AGE.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MSEC = 1000 * 60 * 60 * 24;
	static final String EXTRA_FILENAME =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED =
	    "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
	    "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
	    "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
	    "com.ralronex.narodnamuzika.Radio192077.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; replaced only after a successful LOAD or
	 * EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when loading succeeds and the data is fresh enough; otherwise null,
	 * with status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader
	 * reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
				// 90,000,000 > maxAge, so the result is STALE and null. A maxAge of 0 or less
				// turns the check off.
				long age = now - loader.timestamp;
				// a negative age means the saved timestamp lies in the future
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	 * Reads the name written by setStatus and returns UNKNOWN when none is stored; Enum.valueOf
	 * throws IllegalArgumentException on a name that is not a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192077.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input ends at ERROR_SAVING with an error broadcast that carries the
		// filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// PLAYLIST_SAVED is sent only if save returns without an IOException.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a receiver that calls getStatus after the broadcast that
	 * follows sees the new value. The field is kept as well for broadcastError and onDestroy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192077.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets status just before this, so receivers get the cause of the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand shows up in both
	 * checks.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING
		    || status == PlaylistStatus.EXPANDING);
	}

	public Radio192077_PlaylistManager() {
		super("Radio192077_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// left alone. A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so even a rejected request passes
			// through that status.
			setStatus(PlaylistStatus.LOADING);
			String filename =
			    intent.getStringExtra(EXTRA_FILENAME);
			long maxAge =
			    intent.getLongExtra(EXTRA_MAX_AGE,
			        DEFAULT_PLAYLIST_MAX_AGE_MSEC);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over any result: either the flag set by onStartCommand or a
			// worker's own cancelled state. The expander may remain from an earlier EXPAND on this
			// instance.
			if (cancelled ||
			    (loader != null && loader.isCancelled()) ||
			    (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				Intent next = new Intent();
				next.setAction(BROADCAST_PLAYLIST_LOADED);
				next.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				next.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(next);
			} else {
				// EXTRA_STATUS tells receivers why no playlist came back: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
				// a status change.
				Intent next = new Intent();
				next.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				next.addCategory(Intent.CATEGORY_DEFAULT);
				next.putExtra(EXTRA_STATUS, status.name());
				next.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(next);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfter = false;
			// The current playlist serves as a shell. Its id, name, basePath, format, genre and
			// artist are copied into the expander, and the tracks come from the four resource
			// arrays.
			Playlist shell = currentPlaylist;
			String playlistId;
			Playlist playlist = null;
			if (shell != null) {
				playlistId = shell.id;
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. Callers must pass all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
				    intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so a requested save then ends in
				// savePlaylist's ERROR_SAVING path. Only an empty string skips the save.
				if (!"".equals(filename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
				}
				// The flag is checked once before expanding. A cancel that arrives during expand
				// is caught afterwards through expander.isCancelled.
				if (!cancelled) {
					if (shell != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
								shell.id, shell.name);
							if (expander != null) {
								String[] filesArray =
									res.getStringArray(filesResId);
								String[] titlesArray =
									res.getStringArray(titlesResId);
								String[] descriptionsArray =
									res.getStringArray(descriptionsResId);
								String[] trackTypesArray =
									res.getStringArray(trackTypesResId);
								expander.basePath = shell.basePath;
								expander.format = shell.format;
								expander.genre = shell.genre;
								expander.artist = shell.artist;
								playlist = expander.expand(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).
									build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shell.id);
					return;
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent next = new Intent();
					next.setAction(BROADCAST_PLAYLIST_EXPANDED);
					next.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced and EXPANDED is broadcast before any save, so
					// receivers can use the new playlist while SAVING is still in progress.
					currentPlaylist = playlist;
					next.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.sendBroadcast(next);
					if (saveAfter) {
						savePlaylist(playlist, filename);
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
			// If no playlist is current, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename =
			    intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is done in onStartCommand
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as soon as the intent arrives, rather than after queued work.
	    // The CANCEL intent is still passed to super, so it is queued and later reaches
	    // onHandleIntent, where it does nothing. cancelled is never reset, so later LOAD or EXPAND
	    // intents on this instance also end as cancelled.
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
			    cancelled = true;
			    if (loader != null) {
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
