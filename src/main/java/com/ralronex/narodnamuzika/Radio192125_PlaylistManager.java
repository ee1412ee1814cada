/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast with the default category. Each status change
 * goes through setStatus, which keeps it in a volatile field and in shared preferences, so the
 * static helpers can read it from any context without a service instance. The static
 * currentPlaylist links the actions: a successful load or expand replaces it, and expand and save
 * read it, so an expand needs an earlier successful load. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Radio192125_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_LOAD_INTENT = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_INTENT = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_INTENT = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE_INTENT = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.action.SAVE";

	// Broadcast messages
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String SHARED_PREFS_NAME = "com.ralronex.narodnamuzika.Radio192125.PlaylistManager";

	/*
	 * Keys for shared preferences
	 */
	public static final String KEY_STATUS = "STATUS";

	/*
	 * Defaults for shared preferences
	 */
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/*
	 * Extra keys for broadcast messages.
	 */
	public static final String STATUS_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Keys for intent extras.
	 */
	public static final String FILENAME_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_KEY = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * The current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so onStartCommand and onDestroy can only reach the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist hands to
	 * other classes in the process.
	 */
	private static Playlist currentPlaylist;

	public Radio192125_PlaylistManager() {
		super("Radio192125_PlaylistManager");
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus rather than the instance field, so it works without
	 * a running service. A missing key gives UNKNOWN; a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = DEFAULT_STATUS;

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			String status = prefs.contains(KEY_STATUS) ? prefs.getString(
					KEY_STATUS, DEFAULT_STATUS.name()) : DEFAULT_STATUS.name();

			playlistStatus = PlaylistStatus.valueOf(status);
		}

		return playlistStatus;

	}

	static final void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns the playlist only when the file loaded and is young enough, setting STALE, FRESH,
	 * NOT_FOUND or ERROR_LOADING on the way; every other path returns null.
	 */
	private Playlist loadPlaylist(String filename, long playlistTTL) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (playlistStore != null) {
			try {

				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);
				// A cancelled or failed load sets no status here, leaving LOADING in place, and
				// returns null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long fileAge = (now - playlistStore.timestamp);
					// A TTL of 0 or less turns expiry off. With the default one-day TTL of
					// 86,400,000 ms, a file stamped two days ago has age 172,800,000 and is STALE;
					// a timestamp in the future gives a negative age and is also STALE.
					if (playlistTTL > 0L
							&& (fileAge < 0 || fileAge > playlistTTL)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// Must come before the IOException handler, as FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a new loader wrapping the playlist and broadcasts SAVED with the filename, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent picIntent = new Intent();
			picIntent
					.setAction(Radio192125_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			picIntent.addCategory(Intent.CATEGORY_DEFAULT);
			picIntent.putExtra(Radio192125_PlaylistManager.FILENAME_EXTRA,
					filename);
			sendBroadcast(picIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a status read from preferences after this returns is the new
	 * one. Callers set status before broadcasting because broadcastError and the NOT_LOADED
	 * broadcast copy status.name() into the intent.
	 */
	private final void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}

	}

	/**
	 * Carries the current status name, and adds the filename and playlist id extras only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent picIntent = new Intent();
		picIntent.setAction(BROADCAST_ERROR);
		picIntent.addCategory(Intent.CATEGORY_DEFAULT);
		picIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			picIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			picIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(picIntent);
	}

	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched; otherwise a running or pending loader is
		// marked CANCELLED. A running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()) ) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD_INTENT.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_KEY);
			// Without the extra, playlists older than one day count as stale.
			long playlistTTL = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
					DateUtils.DAY_IN_MILLIS);
			// An empty or missing filename fails at once, with the filename extra left out of the
			// error broadcast when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist p = loadPlaylist(filename, playlistTTL);
				// Cancellation from any of the three sources wins over a loaded playlist, so a
				// result finished after a cancel is dropped and not stored.
				if (cancelled
						|| ((playlistStore != null) && playlistStore
								.isCancelled())
						|| ((playlistExpander != null) && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					if (p != null) {
						Intent picIntent = new Intent();
						picIntent
								.setAction(Radio192125_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						picIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);

						picIntent.putExtra(
								Radio192125_PlaylistManager.FILENAME_EXTRA,
								filename);
						sendBroadcast(picIntent);
					}
				} else {
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					Intent picIntent = new Intent();
					picIntent
							.setAction(Radio192125_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					picIntent.addCategory(Intent.CATEGORY_DEFAULT);

					picIntent.putExtra(STATUS_EXTRA, status.name());
					picIntent.putExtra(
							Radio192125_PlaylistManager.FILENAME_EXTRA,
							filename);
					sendBroadcast(picIntent);
				}
			}
		} else if (ACTION_EXPAND_INTENT.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			Playlist p = getCurrentPlaylist();
			String playlistId = null;
			Playlist expandedPlaylist = null;
			// Expansion works on the playlist stored by an earlier load or expand; with none, it
			// fails with ERROR_EXPANDING.
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = p.id;
				// Absent resource ids default to 0.
				int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_KEY, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY,
						0);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Only an empty filename blocks the save; a null filename with the flag set still
				// leads to savePlaylist, which then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						if ((playlistExpander = new Playlist.PlaylistExpander(p.id,
								p.name)) != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expander gets only id and name from its constructor, so these
							// shared fields are copied over before expanding.
							playlistExpander.basePath = p.basePath;
							playlistExpander.artist = p.artist;
							playlistExpander.genre = p.genre;
							playlistExpander.format = p.format;
							expandedPlaylist = playlistExpander.expand(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Cancellation is checked before the null result, so an expansion cancelled part
				// way reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent picIntent = new Intent();
						picIntent
								.setAction(Radio192125_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						picIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// already sees the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);

						picIntent.putExtra(
								Radio192125_PlaylistManager.PLAYLIST_ID_EXTRA,
								expandedPlaylist.id);
						sendBroadcast(picIntent);
					}
					// The save runs only after a successful expansion, and its own SAVED or error
					// broadcast follows EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, intent.getStringExtra(FILENAME_KEY));
					}
				}
			}
		} else if (ACTION_SAVE_INTENT.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(FILENAME_KEY));
		} else if (ACTION_CANCEL_INTENT.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (Radio192125_PlaylistManager.ACTION_CANCEL_INTENT
					.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
