/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It reports each
 * outcome by broadcast and records progress as a status name in private shared preferences, which
 * the static helpers read back. A load reads a file and keeps the result only if it is young
 * enough. An expand builds a fuller playlist from four resource string arrays on top of the shared
 * current playlist, and can save it afterwards. A save writes the current playlist. The loader and
 * expander fields hold the running job so a cancel request or teardown can stop it from the main
 * thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192134_PlaylistManager extends IntentService {

	/**
	 * Job objects kept so onStartCommand and onDestroy, which run on the main thread, can cancel
	 * work running on the worker thread; volatile makes each replacement visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a cancel request and checked by onHandleIntent between steps; this class
	 * never resets it, so it stays set for the life of the instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the last value written by setStatus; broadcastError and the not-loaded
	 * broadcast read it to report why the work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_PREFS_FILE = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so every instance and caller in the process shares it; load and expand replace it,
	 * while expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;

	// Intent actions
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192134.PlaylistManager.broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Radio192134_PlaylistManager() {
		super(Radio192134_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and the result is fresh
	 * enough; otherwise returns null and leaves the reason in the status. A limit of zero or less
	 * accepts any age. Example: with a one-day limit and a file stamped two days before now, the
	 * age exceeds the limit, so status becomes STALE and null is returned. A negative age, from a
	 * timestamp later than now, is also stale unless the limit is disabled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status is left unchanged, which is LOADING as set by
				// the caller.
				if ((loader.isCancelled()) || (loader.hasFailed()))
					return p;

				// how old is the loaded playlist?
				long ageMillisecs = now - loader.timestamp;
				if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
	 * into the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs
						.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename gets ERROR_SAVING and an error broadcast before
	 * any write is tried. On success the status becomes SAVED and a broadcast carries the
	 * filename; an IOException falls through to the same error path as bad input.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent saved = new Intent();
				saved.setAction(ACTION_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// If there was a problem saving this playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated and the name persisted with commit, which writes synchronously, so
	 * getStatus called on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, s.name());
				edit.commit();
			}
		}
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell which stage ended the
	 * work; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String plId) {
		final Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (plId != null) error.putExtra(EXTRA_PLAYLIST_ID, plId);
		sendBroadcast(error);

	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread, so load,
	 * expand and save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no limit; a value of zero or less
				// turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {

					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

					// Bail out if loading was cancelled
					if (cancelRequested
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// This replaces whatever status loadPlaylist set, and the error broadcast
						// reports the cancellation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Playlist has been successfully loaded
					if (pl != null) {
						if (pl != null) {
							final Intent loaded = new Intent();
							loaded.setAction(ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					} else {
						// Null here covers not found, stale, failed and I/O error; the status
						// extra carries whatever loadPlaylist recorded.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				} else {
					// An absent or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				String plId = null;
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the base
				// partway through the expansion.
				final Playlist plBase = currentPlaylist;
				if (plBase != null) {
					plId = plBase.id;
					// Any resource id the caller leaves out arrives as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expansion needs both the flag and a filename that is not
					// empty.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Check for cancellation
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plBase.id);
						return;
					} else {
						if (plBase != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(plBase.id, plBase.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist inherits the base playlist's base
									// path, format, genre and artist.
									expander.basePath = plBase.basePath;
									expander.format = plBase.format;
									expander.genre = plBase.genre;
									expander.artist = plBase.artist;
									pl = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Check once again for cancellation
					if ((expander != null) && (expander.isCancelled())) {
						// The expander may have been cancelled from onStartCommand or onDestroy
						// while expand was running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}

					// Only continue if playlist has been successfully expanded
					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// If expanded playlist is not null...
						if (pl != null) {
							final Intent expanded = new Intent();
							expanded.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							currentPlaylist = pl;
							expanded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(expanded);
						}
						// If the 'save after expanding' had been requested...
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so receivers get that
							// notice first and a saved or error broadcast later.
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks its input and then sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, before IntentService queues the
	 * intent, so it can reach a job already running in onHandleIntent. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops any running load or expansion right away
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
