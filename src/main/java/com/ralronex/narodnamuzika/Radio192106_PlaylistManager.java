/*
 * Runs playlist work in the background: LOAD, EXPAND and SAVE intents are handled one at a time on
 * the IntentService worker thread, while CANCEL is acted on in onStartCommand as soon as it
 * arrives, by flagging the loader and expander that the worker is using. LOAD reads a file into
 * the static currentPlaylist. EXPAND builds a larger playlist from that playlist using
 * string-array resources, and may then save it. SAVE writes the static playlist out, so EXPAND and
 * SAVE need a playlist to have been loaded or set first. Each step records its status in a field
 * and in shared preferences, where the static getters read it, and reports its outcome by
 * broadcast.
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

public class Radio192106_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance. setStatus also copies it to shared preferences, which is
	 * what the static getters and other components see. broadcastError and the NOT_LOADED
	 * broadcast read this field for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it on the worker thread,
	 * and setCurrentPlaylist can write it from any caller; no lock guards it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy, which run on the main thread, read it and
	 * mark it cancelled while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Shared across threads in the same way as loader; holds the expander created by the latest
	 * EXPAND request.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	// set when a CANCEL action arrives
	private volatile boolean cancelled = false;

	public Radio192106_PlaylistManager() {
		super("Radio192106_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * within the age limit. Otherwise it returns null and sets status to STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves status as the caller set it on a failed or cancelled load. A
	 * maxAgeMilliseconds of zero or less turns the age check off. Example: with the default limit
	 * of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE, and so is a timestamp in the
	 * future, which gives a negative age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check the playlist age
					long ageMilliseconds = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// playlist is ready for proper use
						p = loader.getPlaylist(this);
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
		return p;
	}

	// static members

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the status last committed by setStatus from any instance, and returns UNKNOWN when
		// none is stored. valueOf throws IllegalArgumentException if the stored string names no
		// PlaylistStatus constant.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192106.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}

	/**
	 * These checks go by the stored status, so any component can call them without binding to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE act on, without loading it from a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// private helper methods
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or an empty or null name fails at once with ERROR_SAVING and an error
		// broadcast; the filename extra is added only if the name is not null.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL or onDestroy arriving now sees this
			// save's loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				// On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
				// filename. An IOException instead gives ERROR_SAVING and the error broadcast.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192106.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart by the STATUS extra, which holds the current status
	 * field. The filename and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(i);
	}

	// service lifecycle methods

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress
		// runs on. Otherwise a running or pending loader is marked cancelled. A running or pending
		// expander is cancelled in every case.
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
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD sets the status to LOADING first, so isLoadingOrExpanding is true for the whole
			// request.
			if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD PLAYLIST
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// When the extra is missing, the limit is one day (86,400,000 ms); a value of zero
				// or less accepts a file of any age.
				long maxAgeMilliseconds = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// After the load, any of three cancel signals turns the result into
					// CANCELLED_LOADING, even if the file loaded: the service flag set by CANCEL,
					// a cancelled loader, or an expander left cancelled by an earlier EXPAND.
					Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
					// check if cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							// playlist is ready for proper use
							currentPlaylist = p;
						}
						if (p != null) {
							// notify caller about the loaded playlist
							Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						} else {
							// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING, or a
							// loader failure that left LOADING; the STATUS extra tells the
							// receiver which.
							Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}

					}
				} else {
					// filename was null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND PLAYLIST
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must come
				// first. Without one, the request ends in ERROR_EXPANDING with no filename or ID.
				Playlist p = currentPlaylist;

				if (p != null) {

					// Kept so that error broadcasts can name the source playlist even after the
					// expanded playlist replaces it.
					String savePlaylistID = p.id;

					// A missing extra gives resource ID zero. getStringArray throws
					// Resources.NotFoundException for an ID that names no array.
					int filesResID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;
					// An empty filename turns save-after-expand off. A null filename still reads
					// the option, and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedP = null;
					// check if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
								// A new expander is made for each request and stored in the field
								// before expanding, so a CANCEL that arrives meanwhile reaches it.
								// It copies the base path, format, genre and artist from the
								// source playlist.
								expander = new Playlist.PlaylistExpander(p.id, p.name);
								if (expander != null) {
									// The four arrays go to expand in the order files, titles,
									// descriptions, track types, and its result is built into a
									// new playlist.
									String[] filesArray = res.getStringArray(filesResID);
									String[] titlesArray = res.getStringArray(titlesResID);
									String[] descriptionsArray = res.getStringArray(descrResID);
									String[] trackTypesArray = res.getStringArray(trackTypesResID);
									expander.basePath = p.basePath;
									expander.format = p.format;
									expander.genre = p.genre;
									expander.artist = p.artist;
									// begin expanding the playlist
									expandedP = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// check if cancelled
					if (expander != null && expander.isCancelled()) {
						// Cancellation during expand wins over any result: the status becomes
						// CANCELLED_EXPANDING, and the error broadcast names the source ID.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savePlaylistID);
					} else if (expandedP != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The static playlist is replaced before the broadcast, so receivers of
						// PLAYLIST_EXPANDED can read it through getCurrentPlaylist.
						currentPlaylist = expandedP;
						// notify caller about the expanded playlist
						if (expandedP != null) {
							Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedP.id);
							sendBroadcast(i);
						}
						// save expanded playlist to a file
						if (saveAfterExpand) {
							// The save runs on the same worker thread after the broadcast, moving
							// the status through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedP, filename);
						}
					} else {
						// Reached when resources were unavailable or expand gave no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savePlaylistID);
					}
				} else {
					// Playlist p was null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE PLAYLIST
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if none is set, savePlaylist reports
				// ERROR_SAVING.
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192106.PlaylistManager.action.CANCEL".equals(action)) {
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
		// Every intent, CANCEL included, is passed on and queued. onHandleIntent returns at once
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
