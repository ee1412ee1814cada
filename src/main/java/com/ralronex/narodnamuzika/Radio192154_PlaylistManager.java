/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and keeps it in the static loadedPlaylist if it is recent enough. EXPAND builds a new
 * playlist from the loaded one plus four string-array resources, and SAVE writes the loaded
 * playlist to a file. Each step records its status in the status field and in the private "STATUS"
 * preference, which the static readStatus helpers let other components query. Outcomes are
 * announced by broadcasts, and CANCEL is acted on in onStartCommand on the main thread while the
 * worker is busy.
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

/*
 * An IntentService that loads, expands and saves playlists, one request at a time.
 * The CANCEL action is handled as soon as it arrives and interrupts the running task.
 */
public class Radio192154_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and outlives the service; EXPAND and SAVE read it,
	 * so a LOAD, EXPAND or setPlaylist must have stored a playlist first.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast report this field's name, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread; nothing in
	 * this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The current loader and expander are kept here so that onStartCommand and onDestroy, on the
	 * main thread, can cancel the job in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	/*
	 * Loads the playlist saved under the given file name. A playlist older than
	 * maxAge (when maxAge is positive) is reported as STALE and not returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			// Sampled before loading, so the time the load takes is not added to the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// If the loader was cancelled or failed without throwing, no status is set here, so it
			// stays LOADING and null is returned.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// With maxAge one day (86,400,000 ms) and a timestamp two days old, age is
				// 172,800,000 and the status is STALE. A timestamp in the future gives a negative
				// age, which is also STALE, and maxAge <= 0 accepts any age.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/*
	 * Fetches the value of the STATUS shared preference.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192154.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/*
	 * Returns true if the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if the status is either SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		// EXPANDING also counts, since an EXPAND request can end in savePlaylist.
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if the status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		// EXPANDING also counts, since expanding replaces loadedPlaylist.
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
	 * broadcast and touches no file; an IOException takes the same path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(playlistSavedIntent);

				// Returning here skips the ERROR_SAVING status and error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192154.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field; FILENAME and PLAYLIST_ID are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	public Radio192154_PlaylistManager() {
		super("Radio192154_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * Stops the loader and the expander.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running; otherwise a pending or running
		// loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one after another on a single worker thread, so
		// requests never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the file name is checked, so isLoading is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; zero or a negative value turns
				// the age check off in loadPlaylist.
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Checked after the load, so a CANCEL that arrives mid-load overrides whatever the
				// load produced.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getPlaylist see the
						// new playlist.
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING.
					playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(playlistNotLoadedIntent);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist oldPlaylist = loadedPlaylist;

				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Each ID must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as the
					// default 0.
					int urlStringArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleStringArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionStringArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeStringArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterwards = !"".equals(fileName) &&
							intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res = (oldPlaylist != null ? getResources() : null);
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								final String[] urlStringArray = res.getStringArray(urlStringArrayId);
								final String[] titleStringArray = res.getStringArray(titleStringArrayId);
								final String[] descriptionStringArray = res.getStringArray(descriptionStringArrayId);
								final String[] trackTypeStringArray = res.getStringArray(trackTypeStringArrayId);

								// The expanded playlist takes its id and name from the constructor
								// and these four attributes from the old playlist.
								playlistExpander.basePath = oldPlaylist.basePath;
								playlistExpander.format = oldPlaylist.format;
								playlistExpander.artist = oldPlaylist.artist;
								playlistExpander.genre = oldPlaylist.genre;
								playlist = playlistExpander.expand(urlStringArray,
										titleStringArray, descriptionStringArray, trackTypeStringArray).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later SAVE writes the expanded
							// one.
							loadedPlaylist = playlist;
							playlistExpandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterwards) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
							// is not the final status when a save follows.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is no id to report, so the error broadcast has
					// no extras beyond the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// Saves whatever loadedPlaylist holds; if it is null this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if ("com.ralronex.narodnamuzika.Radio192154.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, before it is queued, which lets
		// CANCEL reach a job that is already running.
		if (intent != null && "com.ralronex.narodnamuzika.Radio192154.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// The running job is not interrupted directly; it stops only where it checks the
			// cancelled flag, loader or expander.
			stopSelf();
		}

		// CANCEL is still passed to super and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
