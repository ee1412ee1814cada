/*
 * An IntentService that loads, expands and saves playlists. Intents with the LOAD, EXPAND and SAVE
 * actions are handled one at a time on a worker thread. CANCEL is caught in onStartCommand on the
 * main thread, which sets flags and cancels the active loader or expander while the worker is
 * busy. Every step records a status through setStatus, which is also persisted so that the static
 * isLoading-style checks can query it from any context. Results go into the static current
 * playlist, which EXPAND and SAVE read, and outcomes are announced by broadcasts.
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

public class Radio192157_PlaylistManager extends IntentService {

	/**
	 * Name for the block of shared prefs for playlist manager.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192157.PlaylistManager";

	/**
	 * Key for the status field in the (shared) preferences.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. It is written after a successful LOAD or
	 * EXPAND and read by EXPAND and SAVE, so EXPAND and SAVE need an earlier LOAD or a call to
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag that is set when a cancel action is received.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status set. Its name is the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192157_PlaylistManager() {
		// The name passed to the superclass becomes the worker thread's name.
		super(Radio192157_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from persistent storage.
	 * 
	 * @param filename
	 *            The file name to load from
	 */
	private Playlist loadPlaylist(final String filename, final long maxCacheAge) {
		Long timeStamp, currentTime, age;

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the age. For
				// example, with the default one-day limit of 86,400,000 ms, a timestamp two hours
				// old gives an age of 7,200,000 and counts as FRESH.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Status is left as LOADING here. The caller's cancellation check, or its
				// not-loaded broadcast, reports the outcome.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				timeStamp = loader.timestamp;
				age = currentTime - timeStamp;
				// a non-positive maximum age means the cached playlist never goes stale
				if (maxCacheAge <= 0 || age >= 0 && age <= maxCacheAge) {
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
	 * Reads the persisted status rather than a service field, so callers outside the service see
	 * the last value written by setStatus. A missing key gives UNKNOWN. A stored string that is
	 * not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		/*
		 * Note that playlist can be null, in which case the current playlist is
		 * reset to null. Use with care!
		 */
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
		// error broadcast. An IOException during saving ends up on the same path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast
						.setAction("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field and writes the name to shared prefs. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		status = stat;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the error status first. The
	 * filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent broadcast = new Intent();

		broadcast
				.setAction("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not marked cancelled. A running or pending expander
		// is always cancelled.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.action.LOAD".equals(action)) {
				final Playlist playlist;
				final String file;
				final Intent broadcast;
				final long maxCacheAge;

				setStatus(PlaylistStatus.LOADING);

				file = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day. Zero or a negative value means the cached file never goes
				// stale.
				maxCacheAge = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				playlist = loadPlaylist(file, maxCacheAge);
				// Checked after loading so that a CANCEL that arrived during the load becomes
				// CANCELLED_LOADING, even if a playlist was returned.
				if (cancelled || loader != null && loader.isCancelled() || expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				if (playlist != null) {
					// only broadcast if there is a non-null playlist; that's
					// all
					broadcast = new Intent();
					if (playlist != null) {
						broadcast
								.setAction("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
								file);
						sendBroadcast(broadcast);
					}
				} else {
					broadcast = new Intent();
					broadcast
							.setAction("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why there is no playlist, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", file);
					sendBroadcast(broadcast);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// the playlist midway.
				final Playlist current = currentPlaylist;
				if ( current != null ) {
					final Resources resources;
					Playlist playlist;
					final String id = current.id;
					// The four resource IDs default to 0. If an extra is missing, getStringArray
					// throws Resources.NotFoundException.
					final int playlistDirResID = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResID = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResID = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int playlistTrackTypesResID = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because "".equals(null) is false. If the
					// save flag is set, savePlaylist then rejects the null name with ERROR_SAVING
					// after the EXPANDED broadcast.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null && (resources = getResources()) != null
							&& (expander = new Playlist.PlaylistExpander(current.id, current.name)) != null) {
						final String dirPath[] = resources
								.getStringArray(playlistDirResID);
						final String playlistTitles[] = resources
								.getStringArray(playlistTitlesResID);
						final String playlistDescriptions[] = resources
								.getStringArray(playlistDescriptionsResID);
						final String playlistTrackTypes[] = resources
								.getStringArray(playlistTrackTypesResID);

						// The expander takes base path, format, genre and artist from the current
						// playlist. The new playlist's entries come from the four resource arrays.
						final Playlist.PlaylistExpander activeExpander = expander;
						activeExpander.basePath = current.basePath;
						activeExpander.format = current.format;
						activeExpander.genre = current.genre;
						activeExpander.artist = current.artist;

						playlist = activeExpander.expand(dirPath,
								playlistTitles, playlistDescriptions,
								playlistTrackTypes).build();
					}
					// Cancellation is checked before success, so a playlist built after a CANCEL
					// is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast;

						broadcast = null;

						if (playlist != null) {
							broadcast = new Intent();
							broadcast
									.setAction("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and before any save, which writes this same object.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no current playlist there is no ID to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever is current. A null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a worker that is
		// still busy. The intent still goes to super and is queued, where onHandleIntent ignores
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192157.PlaylistManager.action.CANCEL".equals(action)) {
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
