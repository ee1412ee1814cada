/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and keeps it only if it is young enough, EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * Each success replaces the shared static currentPlaylist or writes the file, and is announced by
 * broadcast; each failure sends a generic ERROR broadcast carrying the status. Every setStatus
 * call also writes the status to private SharedPreferences, so the static is... helpers can query
 * it from outside the service. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag and cancel work already running in onHandleIntent.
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
import java.util.Date;

/**
 * An intent service that loads, expands and saves playlists.
 */

public class Radio192085_PlaylistManager extends IntentService {
	/**
	 * Shared through getPlaylist and setPlaylist; LOAD and EXPAND replace it on success, while
	 * EXPAND uses it as a template and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
	 * state while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;	// loads and saves playlist files
	private volatile Playlist.PlaylistExpander expander; 	// expands the current playlist with items
															//  taken from resource arrays
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so on this service instance any later LOAD ends as
	 * CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Radio192085_PlaylistManager() {
		super("Radio192085_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus last stored, not this instance's field, and returns UNKNOWN
	 * if nothing is stored yet; a stored name that matches no constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = 
			context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192085.PlaylistManager",
				Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			String statusName = playlistPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name());
			status = Enum.valueOf(PlaylistStatus.class, statusName);
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, so callers that hold only a Context can ask what the
	 * service is doing.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
			readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
			readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left alone while status is SAVING; otherwise a pending or running load is marked
	 * CANCELLED, and any pending or running expansion is cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null &&
				(fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.LOAD".equals(action)) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int
				// arithmetic; used when the intent has no MAX_AGE extra.
				final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // in MSecs
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE);
				// A null or empty filename ends the request with ERROR_LOADING; broadcastError
				// leaves out a null filename but still puts an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins over the load result: the loaded playlist is dropped and
				// currentPlaylist stays unchanged.
				if (cancelled || 
					(fileLoader != null && fileLoader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getPlaylist see the new list;
						// status stays FRESH as set by loadPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
							filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// loadPlaylist returned null; STATUS tells why, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
						status.name());
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
						filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);

				// The current playlist is the template; without one, EXPAND fails at once with
				// ERROR_EXPANDING.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Missing extras default to 0, so all four ids must be sent and name string-array
				// resources for getStringArray below to succeed.
				int sourcesResId = intent.getIntExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
					0);
				int titlesResId = intent.getIntExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
					0);
				int descriptionsResId = intent.getIntExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesResId = intent.getIntExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
					
				String filename = intent.getStringExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null filename
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					return;
				} else if (templatePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so CANCEL and onDestroy can reach
						// it while expand runs.
						expander = new Playlist.PlaylistExpander(templatePlaylist.id,
							templatePlaylist.name);
						if (expander != null) {
							String[] sources = 
								resources.getStringArray(sourcesResId);   
		                	String[] titles = 
								resources.getStringArray(titlesResId); 
							String[] descriptions = 
								resources.getStringArray(descriptionsResId); 
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId); 

							// The constructor keeps the template's id and name; these copies carry
							// over its other shared settings to the expanded playlist.
							expander.format = templatePlaylist.format;
							expander.artist = templatePlaylist.artist;
							expander.genre = 
								templatePlaylist.genre;
							expander.basePath = 
								templatePlaylist.basePath;
							playlist = expander.expand(sources, titles, 
								descriptions, trackTypes).build(); 
							}
						}
					}

				// The expander may have been cancelled from onStartCommand or onDestroy during
				// expand/build, so this is checked before the result is used.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Runs on the same worker thread after the EXPANDED broadcast, so receivers
					// get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					// playlist is null here when getResources returned null or expand/build
					// returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.SAVE".equals(
				action)) {
				// A null currentPlaylist or a null or empty filename makes savePlaylist end with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.CANCEL".equals(
				action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * already inside onHandleIntent. The CANCEL intent is still passed to super, and
	 * onHandleIntent does nothing for it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192085.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service whatever later start ids exist,
				// which also runs onDestroy's cancel checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A maxAge of zero or less means there is no age limit. A negative age, meaning timestamp is
	 * after now, is treated as stale. For example, with maxAge 86,400,000, a file saved 25 hours
	 * ago (age 90,000,000) is STALE, and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the age.
				Date now = new Date();
				fileLoader.load(this, filename);
				// A cancelled or failed load sets no status here, leaving LOADING, and returns
				// null.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now.getTime() -
						fileLoader.timestamp;
					if (maxAge <= 0 || 
						(age >= 0 && age <= maxAge)) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; in the
				// other order this catch could not be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success, sets SAVED, broadcasts PLAYLIST_SAVED and returns early; rejected input or an
	 * IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier LOAD; while status is SAVING, onDestroy does not
			// cancel this one.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
						filename);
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
	 * The field is updated first, then stored with commit, which writes synchronously on the
	 * calling thread, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistPrefs = 
			this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192085.PlaylistManager",
				Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the current field, so callers set the status first; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.ralronex.narodnamuzika.Radio192085.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
			status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
				playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
