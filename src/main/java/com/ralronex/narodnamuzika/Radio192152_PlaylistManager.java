/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by intent action and reporting each outcome with a broadcast that
 * carries the filename, playlist id or status. Every status change goes through setStatus, which
 * sets the volatile field and commits the value to a private SharedPreferences file that the
 * static helpers read from any context. A loaded or expanded playlist is kept in a static field,
 * and the expand and save actions use it as their source, so expanding needs an earlier load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, where they
 * mark the running loader or expander cancelled.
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

public class Radio192152_PlaylistManager extends IntentService {

	private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFS_FILE = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192152.PlaylistManager.action.SAVE";
	/**
	 * Default age limit of 24 * 3600 * 1000 = 86,400,000 ms, used when a load intent has no
	 * max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 3600 * 1000;
	/**
	 * Static, so it outlives a single service instance; successful load and expand write it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must be volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * In-memory copy of the last status set; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander = null;

	public Radio192152_PlaylistManager() {
		super("Radio192152_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader was not cancelled, did not fail, and its timestamp
	 * is within maxAgeMillisecs; otherwise it returns null and leaves the reason in status. The
	 * loader is stored in the field so onStartCommand and onDestroy can cancel it mid-load. A
	 * cancelled or failed load with no exception leaves status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return playlist;

		try {
			// Taken before the load, so age is measured from the time of the request, not the end
			// of reading.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			final boolean done = this.loader.isCancelled();
			if (!done && !this.loader.hasFailed()) {
				final long ageMillisecs = now
						- this.loader.timestamp;
				// A limit of 0 or less turns the age check off, and a timestamp in the future
				// counts as stale. Example: limit 86,400,000 and age 90,000,000 gives STALE and
				// returns null; age 1,000 gives FRESH.
				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (final FileNotFoundException ioNf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Lets activities ask for the status without binding to the service; UNKNOWN is returned when
	 * no status was ever stored. valueOf throws IllegalArgumentException if the stored text is not
	 * an enum constant name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
	 * without writing anything. Otherwise a new loader wraps the playlist and writes it, then sets
	 * SAVED and broadcasts PLAYLIST_SAVED with the filename, or sets ERROR_SAVING on IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so that onDestroy, which skips cancelling while status is SAVING,
		// lets the write finish.
		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			sendBroadcast(savedIntent);
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a status read through getStoredStatus right after this
	 * returns already sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the status first, as every
	 * call site here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(errorIntent);
	}

	/**
	 * These checks read the persisted value, not the field of a live instance, so they also work
	 * from activities.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't cancel loading if saving
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Stops an expansion still pending or running when the service is torn down.
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before the filename is checked, so other components see LOADING at
				// once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
						PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen through the flag, the loader or the expander turns the outcome
					// into CANCELLED_LOADING, even if a playlist was read.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio192152_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
										filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// The STATUS extra carries the reason loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status
									.name());
							notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
									filename);
							sendBroadcast(notLoadedIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the playlist that is currently held; without one it ends in
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist source = Radio192152_PlaylistManager.currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the save extra to be true and the filename to differ from the
					// empty string. A null filename passes this test, and savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Checked before any resources are read, so a cancel that came earlier skips
					// the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									source.id,
									source.name);
							if (this.expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] types = res.getStringArray(typesId);

								// Copies the source's shared metadata so the expanded playlist
								// keeps its path, format, genre and artist.
								this.expander.basePath = source.basePath;
								this.expander.format = source.format;
								this.expander.genre = source.genre;
								this.expander.artist = source.artist;

								playlist = expander.expand(files, titles,
										descriptions, types).build();
							}
						}
					}

					// Cancellation is checked first, so a cancel during expansion wins over a
					// playlist that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio192152_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist
									.id);
							sendBroadcast(expandedIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers get the new playlist
						// before status moves on to SAVING.
						if (save) {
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
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held; when there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Radio192152_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect on work in progress instead of waiting
	 * behind it in the queue. The intent is still passed to super and queued, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if ((intent != null && ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (this.expander != null)
				this.expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
