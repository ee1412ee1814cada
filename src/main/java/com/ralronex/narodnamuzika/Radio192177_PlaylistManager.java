/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast: loaded, not loaded, expanded, saved or error. The current
 * playlist lives in a static field shared by every instance and by other code through getPlaylist
 * and setPlaylist. Each stage writes its status to a private SharedPreferences file, so other
 * components can query progress through the static readStatus helpers. EXPAND works on the
 * playlist already held in memory, so a LOAD or setPlaylist must come first. CANCEL is handled on
 * the main thread in onStartCommand, which flags cancellation and cancels the active loader or
 * expander.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192177_PlaylistManager extends IntentService {

	/**
	 * Replaced only by a successful load or expansion, and read by EXPAND and SAVE; being static,
	 * it outlives a single service instance.
	 */
	private static Playlist playlist;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts report it, and onDestroy
	 * reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the current job, kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Radio192177_PlaylistManager.playlist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; setStatus stores enum names, so valueOf gets
	 * a valid constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192177.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;

	}

	public Radio192177_PlaylistManager() {
		super("Radio192177_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels the loader only when no save is underway, so a save in progress is not marked
	 * cancelled when the service stops.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

			// LOAD sets LOADING first; loadPlaylistFile then replaces it with FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING.
			if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; a value of zero or less turns the
				// age check off in loadPlaylistFile.
				final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAge);

					// A cancel from any source wins over the load result, even when a playlist was
					// read.
					if (cancelled ||
							((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// On success the status stays FRESH, as set by loadPlaylistFile; only the
						// static playlist and the broadcast change here.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								playlist = loadedPlaylist;

								loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(loadedIntent);
							}
						} else {
							// Sent when the file was stale, missing or unreadable; the status
							// extra tells which, for example STALE when the file is older than
							// maxAge.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// A missing or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist loadedPlaylist = null;
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				loadedPlaylist = playlist;

				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;

					// All four resource ids are read as parallel string arrays below, so each must
					// name an array.
					final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

					boolean saveExpandedPlaylist = false;

					// An empty filename turns saving off whatever the SAVE_AFTER_EXPANDING extra
					// says.
					if (!"".equals(playlistFilename)) {
						saveExpandedPlaylist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Checks the cancel flag before any resources are read or the expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies playlist-level metadata so the expanded playlist keeps
								// the base path, format, genre and artist of the loaded one.
								expander.basePath = loadedPlaylist.basePath;
								expander.format = loadedPlaylist.format;
								expander.genre = loadedPlaylist.genre;
								expander.artist = loadedPlaylist.artist;

								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// Checked after expand, because a CANCEL handled on the main thread can cancel
					// the expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							playlist = expandedPlaylist;

							loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							sendBroadcast(loadedIntent);

						}

						// Saving changes the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// No playlist in memory, so there is nothing to expand and no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is currently held in the static field.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(playlist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and stores it in the loader field, so a CANCEL can
	 * reach it; an IOException from save, a null playlist or an empty filename all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			boolean saved = false;

			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);

					saved = true;
				} catch (final IOException _e) {
					_e.printStackTrace();
					saved = false;
				}
			}

			if (saved) {
				setStatus(PlaylistStatus.SAVED);

				final Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.PLAYLIST_SAVED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(loadedIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind queued jobs; it is still passed to super, queued, and then ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;

		if ("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first so a following broadcastError reports this status; commit writes
	 * synchronously, so readStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences =
				getSharedPreferences("com.ralronex.narodnamuzika.Radio192177.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192177.PlaylistManager.broadcast.ERROR");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(loadedIntent);
	}

	/**
	 * Returns null unless the file loads and is fresh enough. Example with maxAge 86,400,000 (one
	 * day): a timestamp two hours old gives age 7,200,000, which is within range, so the status is
	 * FRESH; a timestamp later than now gives a negative age and STALE.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAge) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (loader.isCancelled() || loader.hasFailed()) {
					// do nothing
				} else {
					final long age = now - loader.timestamp;

					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException _e) {
				_e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
}
