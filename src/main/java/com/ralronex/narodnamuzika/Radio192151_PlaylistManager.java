/*
 * Runs playlist work off the main thread, one queued intent at a time: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the cached one plus four string-array
 * resources, and SAVE writes the cached playlist to a file. Results pass between these steps
 * through the static cachedPlaylist, and each outcome is announced by a broadcast. The current
 * status lives in a volatile field and is also written to private SharedPreferences, so the static
 * helpers can read it from other components. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it sets flags that the worker-thread code checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192151_PlaylistManager extends IntentService {
	/**
	 * The four volatile fields are written on the worker thread in onHandleIntent and read on the
	 * main thread by onStartCommand and onDestroy, so writes must be visible across threads.
	 */
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Process-wide playlist shared by every step: LOAD and EXPAND replace it, while EXPAND and
	 * SAVE read it as their input, so a SAVE or EXPAND with nothing loaded first finds null.
	 */
	private static Playlist cachedPlaylist;

	public Radio192151_PlaylistManager() {
		super("Radio192151_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, storage holds the saving loader and is left alone; only a
		// load is marked cancelled on destruction.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192151.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and receivers calling readStatus see the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192151.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// Without the extra, a file up to one day old counts as fresh.
				long maxAgeMillis = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A CANCEL that arrived while loading discards the result, even when a
					// playlist was read.
					if (!cancelled
							&& (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);

								// The cache is set before sending the broadcast, so receivers can
								// fetch the playlist with getCachedPlaylist; the status stays
								// FRESH.
								cachedPlaylist = playlist;

								broadcast
										.putExtra(
												"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
									status.name());

							broadcast
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				final Playlist inputPlaylist = cachedPlaylist;

				if (inputPlaylist != null) {
					String inputPlaylistId = inputPlaylist.id;

					// Missing resource-id extras default to 0.
					int pathsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
							0);

					int titlesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
							0);

					int descriptionsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// Keeping the expander in a field lets onStartCommand and onDestroy
							// cancel it while expand runs.
							expander = new PlaylistExpander(inputPlaylist.id,
									inputPlaylist.name);

							if (expander != null) {
								final String[] paths = res
										.getStringArray(pathsResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Copies the shared playlist attributes so the expanded playlist
								// keeps the input's base path, format, genre and artist.
								expander.basePath = inputPlaylist.basePath;
								expander.format = inputPlaylist.format;
								expander.genre = inputPlaylist.genre;
								expander.artist = inputPlaylist.artist;

								playlist = expander.expand(paths, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence, so a playlist built just before a cancel is
					// neither cached nor announced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							cachedPlaylist = playlist;

							broadcast.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}

						// Saving happens after the EXPANDED broadcast, so receivers get that
						// broadcast first and then either PLAYLIST_SAVED or an ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saves whatever is cached at this moment; if nothing is cached, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches work already in progress instead of waiting behind it. The intent is still
			// passed to super and later reaches onHandleIntent, which does nothing with it. The
			// cancelled flag is not cleared again within this service instance.
			if ("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other outcome
	 * returns null and records the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;

		storage = new PlaylistLoader();

		if (storage != null) {
			try {
				// Taking the time before load means the time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();

				storage.load(this, filename);

				// A cancelled or failed load sets no status here, so the status stays LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long lastModified = storage.timestamp;
					final long diff = (now - lastModified);

					// A maxAgeMillis of 0 or less turns off the age check. A timestamp in the
					// future gives a negative diff and counts as stale. Example: with the one-day
					// default of 86,400,000 ms, a file saved two days ago has a diff of
					// 172,800,000, so it is STALE and null is returned.
					if (maxAgeMillis <= 0 || diff >= 0 && diff <= maxAgeMillis) {
						playlist = storage.getPlaylist(this);
						// FRESH is set even when getPlaylist returns null, so a caller sees a
						// null playlist together with a FRESH status.
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Older than maxAgeMillis is considered stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every path that does not reach the successful save, whether from a null playlist, a null or
	 * empty filename, or an IOException, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing storage with the saving loader means onDestroy, which sees status SAVING,
			// does not cancel it.
			storage = new PlaylistLoader(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent broadcast = new Intent();
					broadcast
							.setAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status before calling this
	 * method.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.ralronex.narodnamuzika.Radio192151.PlaylistManager.broadcast.ERROR");
		broadcast
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(broadcast);
	}
}
