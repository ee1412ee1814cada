/*
 * Runs playlist work on an IntentService worker thread, where LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent and each outcome is reported by a broadcast carrying
 * FILENAME, STATUS or PLAYLIST_ID extras. The loaded or expanded playlist sits in a static field
 * that other code reads through getCurrentPlaylist, and EXPAND and SAVE work on whatever LOAD or
 * setCurrentPlaylist left there. Every status change goes through setStatus, which also persists
 * it so the static helpers can read it from any context. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can reach a loader or expander still running.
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

public class Radio192060_PlaylistManager extends IntentService {

	/**
	 * Outlives any one service instance; it is replaced by a successful load, a successful
	 * expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set by a CANCEL intent and never reset, so every later check in this instance sees it as
	 * true.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for broadcast extras; other components read the
	 * persisted copy through readStatus instead.
	 */
	private volatile PlaylistStatus status = 
		PlaylistStatus.UNKNOWN;

	public Radio192060_PlaylistManager() {
		// We use the name of the class itself as the "name" of the worker thread
		super("Radio192060_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist read from filename, or null when the load is cancelled or fails, the
	 * file is too old, or an exception is thrown. A maxAgeMilliseconds of zero or less turns the
	 * age check off. On cancel or failure no status is set here, so it stays LOADING as the caller
	 * left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return p;
		}

		try {

			// Taken before load so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Don't return anything if we've been cancelled or the load failed
			if (loader.isCancelled() || loader.hasFailed()) {
				return p;
			}

			// Example: with the default one-day limit of 86,400,000 ms, a file stamped 25 hours
			// earlier gives fileAge 90,000,000 and is rejected as STALE; a timestamp in the future
			// gives a negative age and is STALE too.
			long fileAge = now - loader.timestamp;

			if (maxAgeMilliseconds > 0) {
				if (fileAge < 0 || fileAge > maxAgeMilliseconds) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
			}

			p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException
	 * if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192060.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before the loader exists; while it is SAVING, onDestroy leaves the loader running so
		// the save can finish.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent saved = new Intent();
			saved.setAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(saved);

		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * a readStatus that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192060.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so setStatus must be called before this; filename
	 * and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			i.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			i.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * These checks read the persisted status, so they need only a context and no reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled by setting its state directly, except while
		// SAVING; a pending or running expander is cancelled through its own method.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}

		final String action = workIntent.getAction();

		if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = workIntent
					.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// A missing extra gives one day, while zero or less is passed through and disables the
			// staleness check in loadPlaylist.
			long maxAgeMilliseconds = workIntent.getLongExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Checked after the load, so a CANCEL that arrives mid-load wins: any playlist
				// that loadPlaylist returned is dropped and CANCELLED_LOADING is reported.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else {
					// Didn't get cancelled
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so PLAYLIST_LOADED receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							loaded.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loaded);
						}

					} else {
						// The STATUS extra tells why, for example STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader itself failed.
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded
								.putExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
										status.name());
						notLoaded.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(notLoaded);
					}
				}
			}

		} else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// With no playlist from an earlier LOAD or setCurrentPlaylist, EXPAND ends at once in
			// ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			Playlist expanded = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

			} else {
				String playlistId = playlist.id;

				// A missing extra leaves 0, which names no resource, so the getStringArray call
				// below would throw Resources.NotFoundException.
				int filesResId = workIntent
						.getIntExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = workIntent
						.getIntExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descrsResId = workIntent
						.getIntExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int typesResId = workIntent
						.getIntExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				String filename = workIntent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// An empty FILENAME turns saving off, but a null one still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = workIntent
							.getBooleanExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				// A CANCEL received before expansion starts returns at once with
				// CANCELLED_EXPANDING and the playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlist.id);
					return;

				} else if (playlist != null) {
					// Didn't get cancelled

					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);

						if (expander != null) {
							// The four arrays go to expand in this order: files, titles,
							// descriptions, track types.
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descrs = resources
									.getStringArray(descrsResId);
							String[] types = resources
									.getStringArray(typesResId);

							expander.basePath = playlist.basePath;
							expander.artist = playlist.artist;
							expander.format = playlist.format;
							expander.genre = playlist.genre;

							expanded = expander
									.expand(files, titles, descrs, types).build();
						}
					}
				}

				// A cancel during expand reports CANCELLED_EXPANDING even if build returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);

				} else if (expanded != null) {
					// Didn't get cancelled
					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so both receivers and
						// a later SAVE get the expanded form.
						currentPlaylist = expanded;
						expandedIntent
								.putExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
										expanded.id);
						sendBroadcast(expandedIntent);
					}

					// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}

				} else {
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}

		} else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.SAVE"
				.equals(action)) {
			// SAVE always writes the static playlist, and a null one ends in ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);

			String filename = workIntent
					.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

			savePlaylist(currentPlaylist, filename);

		} else if ("com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Nothing to do here; cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL can reach the loader
		// and expander while onHandleIntent is still busy; super still queues the intent, and
		// onHandleIntent then ignores it.
		if (intent != null
				&& "com.ralronex.narodnamuzika.Radio192060.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {

			cancelled = true;

			// Stop any loader or expander that is still around
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// With no start id, stopSelf stops the service even if other intents are still waiting
			// in the queue.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
