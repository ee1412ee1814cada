/*
 * Runs playlist load, expand, save and cancel requests for the app, one queued intent at a time on
 * the IntentService worker thread, and reports each outcome as a broadcast. Load puts its result
 * into the static currentPlaylist, expand reads that playlist and replaces it, and save writes
 * whatever it holds, so an expand or save needs an earlier load or setCurrentPlaylist. Each step
 * stores its PlaylistStatus in SharedPreferences through setStatus, so the static is-helpers can
 * query progress from any context. Cancel bypasses the queue: onStartCommand runs on the main
 * thread and sets volatile flags that the worker checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through broadcasts.
 */
public class Radio192079_PlaylistManager extends IntentService {
	/**
	 * Load playlist, based on filename.
	 */
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.LOAD";

	/**
	 * Expand the current playlist from string-array resources.
	 */
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.EXPAND";
	/**
	 * Save playlist, based on filename, to disk.
	 */
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives, not when the queue reaches it: it sets the
	 * cancelled flag, cancels the current loader and expander, and stops the service.
	 */
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.action.CANCEL";
	/**
	 * .m3u file name. Used in load and save actions.
	 */
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * String-array resource ids read by ACTION_EXPAND; an absent extra reads as 0, so the caller
	 * must supply all four as existing string-array resources.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum acceptable age of last modification of playlist in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Should save playlist after it's been expanded?
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Playlist's ID.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra used in Intent with last status, as given by
	 * {@link PlaylistStatus#name()}.
	 */
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	/**
	 * Broadcast action to be sent when playlist has been successfully loaded.
	 * Sent in response to {@link #ACTION_LOAD}.
	 */
	public static final String BC_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action to be sent when playlist has been successfully expanded.
	 * Sent in response to {@link #ACTION_EXPAND}.
	 */
	public static final String BC_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action to be sent when playlist has been successfully saved.
	 * Sent in response to {@link #ACTION_SAVE}.
	 */
	public static final String BC_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action to be sent when playlist has not been loaded, for some
	 * reason. Sent in response to {@link #ACTION_LOAD}.
	 */
	public static final String BC_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent on any failure or cancellation, carrying EXTRA_STATUS and, where known, the file name
	 * or the playlist id.
	 */
	public static final String BC_ERROR = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of SharedPreferences file where plm saves its state.
	 */
	public static final String SHARED_PREFS_FILE = "com.ralronex.narodnamuzika.Radio192079.PlaylistManager";
	/**
	 * Key under which setStatus stores PlaylistStatus.name(). readStatus parses it back with
	 * valueOf, so renaming an enum constant breaks status already stored on disk.
	 */
	public static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	/**
	 * Default max age for ACTION_LOAD. It is computed in int arithmetic; 86,400,000 fits below
	 * Integer.MAX_VALUE, but multiplying by several more days would overflow before widening to
	 * long.
	 */
	private final static long ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Static, so the playlist outlives each service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing in this class resets it, so once a cancel arrives, every later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras; setStatus keeps it equal to
	 * the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192079_PlaylistManager() {
		super("Radio192079_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the loader finishes without being cancelled or failing and the
	 * file's timestamp is within maxAge; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancel or a failure without an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age of the stored playlist. Example: now 10,000 and timestamp 9,000 give
					// 1,000, which is FRESH under ONE_DAY; a timestamp in the future gives a
					// negative age, which is STALE; maxAge of 0 or less turns the check off.
					long bestBefore = now - playlistLoader.timestamp;
					if (maxAge > 0 && (bestBefore < 0 || bestBefore > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch, because it is a subclass and would
				// otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works while the service is not
	 * running; with no stored key it returns UNKNOWN. valueOf throws IllegalArgumentException for
	 * a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper some_context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = some_context.getSharedPreferences(SHARED_PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
			s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Rejects a null playlist or an empty file name with ERROR_SAVING; otherwise it saves through
	 * a loader that wraps the playlist and broadcasts BC_PLAYLIST_SAVED or BC_ERROR.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Prerequisites.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field so onDestroy can see it; onDestroy leaves it alone while the
		// status is SAVING, so a save already under way is not cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BC_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is set first so a following broadcastError reads it; commit writes synchronously,
	 * so the status is on disk before the worker goes on.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREFS_STATUS_KEY, aStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Uses the current status as the reason, so callers call setStatus before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * These helpers read only the persisted value, which stays at LOADING, EXPANDING or SAVING
	 * until some later setStatus replaces it.
	 */
	static boolean isExpanding(ContextWrapper some_context) {
		return readStatus(some_context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper some_context) {
		final PlaylistStatus status = readStatus(some_context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper some_context) {
		final PlaylistStatus status = readStatus(some_context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Marks an active or pending loader as cancelled unless a save is running, and cancels an
		// active or pending expander.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		Playlist pl;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
			if (fileName != null && !"".equals(fileName)) {
				pl = loadPlaylist(fileName, maxAge);
				// Cancellation from the service flag, the loader or the expander overrides any
				// result, including a loaded playlist.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BC_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, before the broadcast
						// goes out.
						currentPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BC_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader stopped without an exception.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			pl = currentPlaylist;
			if (pl != null) {
				// Captured before pl is replaced by the expanded playlist, so error broadcasts
				// carry the id of the base playlist.
				String playlistId = pl.id;
				Resources r = this.getResources();
				int rawId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					if (pl != null && r != null) {
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (playlistExpander != null) {
							String[] strs = r.getStringArray(rawId), titles = r
									.getStringArray(titlesResId), descriptions = r
									.getStringArray(descrResId), tt = r
									.getStringArray(trackTypesResId);
							// Copies the base playlist's path, format, genre and artist, so the
							// expanded playlist keeps that metadata.
							playlistExpander.basePath = pl.basePath;
							playlistExpander.format = pl.format;
							playlistExpander.genre = pl.genre;
							playlistExpander.artist = pl.artist;
							pl = playlistExpander.expand(strs, titles, descriptions, tt).build();
						} else
							pl = null;
					} else
						pl = null;
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if it produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(BC_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sendBroadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = pl;
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pl, fileName);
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
			// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or file name is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent still reaches onHandleIntent afterward, where nothing
	 * happens.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
