/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can poll it through the static status helpers. Loaded or
 * expanded playlists are published in the static currentPlaylist, which save and expand then read.
 * Expand builds a new playlist from the current one plus four string-array resources and can chain
 * a save. Outcomes go out as default-category broadcasts carrying filename, playlist id or status
 * extras. Cancel intents are seen in onStartCommand on the main thread, which sets the cancelled
 * flag and cancels the active loader and expander that the worker checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the outcome through broadcasts.
 */
public class Radio192043_PlaylistManager extends IntentService {
	
	/** the currently loaded and active playlist, if any */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader of the latest load or save, kept in a field so onStartCommand and onDestroy, which
	 * run on the main thread, can mark it cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * Expander of the latest expand request, held for the same cross-thread cancellation as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/** set once a cancel request has arrived */
	private volatile boolean cancelled;
	
	/**
	 * Last status set; broadcastError reads it for EXTRA_STATUS, so setStatus must be called
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller in the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and the file age is
	 * within maxAgeMillis. A maxAgeMillis of zero or less accepts any age. An age below zero,
	 * meaning a timestamp in the future, counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age. With hereAndNow 100,000,000 and timestamp 10,000,000, the age is
				// 90,000,000, which exceeds a one-day limit of 86,400,000, so the result is STALE
				// and null is returned.
				final long hereAndNow = System.currentTimeMillis();
				store.load(this, filename);
				// If the loader ends cancelled or failed without throwing, no status is set here,
				// so the caller's LOADING stays and null is returned.
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = hereAndNow - store.timestamp;
					if ((maxAgeMillis <= 0)
						|| ((age >= 0) && (age <= maxAgeMillis))
					) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
				
		// A null filename is passed to broadcastError, which then simply omits the filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store with a loader that wraps the playlist means a cancel during the save
			// targets this writer; onDestroy leaves it alone while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that reads the stored
					// status sees the finished state.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ralronex.narodnamuzika.Radio192043.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
				} catch (IOException iox) {
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is in preferences before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Null filename or playlist id are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(INTENT_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Lets other code install the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so they work without a reference to the service and
	 * reflect the last write by any instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// actions handled by this service
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager.action.CANCEL";
	
	/**
	 * Error broadcast; it always carries EXTRA_STATUS and adds a filename or playlist id only when
	 * one is known.
	 */
	public static final String INTENT_ERROR = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; when absent the limit is one day, and zero or less accepts any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLIS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of four string arrays (file names, titles, descriptions, track types) read as
	 * ints with default 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file holding the single STATUS key, opened in private mode.
	 */
	private static final String STATUS_PREFS = "com.ralronex.narodnamuzika.Radio192043.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	public Radio192043_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Radio192043_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a write in progress is not cut short;
		// loads and expansions are interrupted.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // interrupt file i/o
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); // interrupt expansion
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before validation so pollers see the request as in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel sources turns the outcome into a CANCELLED_LOADING error
					// instead of a loaded or not-loaded broadcast; an expander cancelled by an
					// earlier request also counts.
					if (!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192043.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success and before the
								// broadcast, so receivers already see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// The status extra tells apart why nothing was loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// throwing.
							Intent failedIntent = new Intent();
							failedIntent.setAction("com.ralronex.narodnamuzika.Radio192043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(failedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist; // take a snapshot in case it gets replaced afterwards
				if (source != null) {
					final String playlistId = source.id;
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, and with
					// the flag set savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					
					// A cancel that arrived before expansion starts ends the request here,
					// reporting CANCELLED_EXPANDING with the source id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is seeded with the source id, name and metadata, and
							// expand(...).build() yields a new playlist from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(fileNamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.genre = source.genre;
								expander.basePath = source.basePath;
								expander.artist = source.artist;
								expander.format = source.format;
								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion never replaces
					// currentPlaylist even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ralronex.narodnamuzika.Radio192043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast,
						// so the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With a null currentPlaylist or empty filename, savePlaylist overrides this
				// SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy instead of waiting its turn; stopSelf() then leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
