/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the action: load reads
 * a file through PlaylistLoader and rejects it if it is too old, expand rebuilds the current
 * playlist from four string-array resources through PlaylistExpander and may then save it, and
 * save writes the current playlist to a file. Each step records a PlaylistStatus in the status
 * field and in private shared preferences, so other components can poll it through the static read
 * helpers. A cancel is caught in onStartCommand, so it reaches the request that is already
 * running, and the static currentPlaylist carries a playlist from one request to the next.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192122_PlaylistManager extends IntentService {

	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	/**
	 * Returns a playlist only when loading succeeded and the data is fresh enough, otherwise null
	 * with the reason left in status; with the default day-long maxAge, a timestamp 25 hours old
	 * gives old = 90,000,000 > 86,400,000, so the result is STALE and null, a timestamp in the
	 * future (old < 0) is stale too, and a maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			long now = 0;
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that was cancelled or failed yields no playlist and leaves the status
				// at LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long lastModified = loader.timestamp;
					long old = now - lastModified;
					if (maxAge > 0 && (old < 0 || old > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects a catch that can never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; on success the early return keeps the error tail from running, while an
	 * IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the loader field so that onDestroy can see it, and onDestroy leaves it
			// running while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentExpanded = new Intent();
				intentExpanded.setAction(BROADCAST_PLAYLIST_SAVED);
				intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				intentExpanded.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intentExpanded);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name, so receivers can tell which step failed; callers set the
	 * status first, and the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intentError);
	}

	/**
	 * The status is persisted so components that do not bind to the service can read it; commit
	 * writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	public Radio192122_PlaylistManager() {
		super("Radio192122_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * Unless we are in the SAVING state, a loader that is still loading
		 * or saving is cancelled. An expander that is pending or running
		 * is always cancelled.
		 */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to
	 * {@link #ACTION_LOAD load}, {@link #ACTION_EXPAND expand}, or
	 * {@link #ACTION_SAVE save} a playlist. Subsequent calls to this method
	 * occur sequentially, so only a single playlist can be processed at a time.
	 * This method will perform its task, notify any listeners, and then exit,
	 * allowing this service stop on its own.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is recorded before the filename is checked, so pollers see it while the file
			// loads.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives during the load discards
					// even a playlist that loaded successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentLoaded);
						}
					} else {
						// The status extra explains the failure: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled
						// without an exception.
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					// Callers must pass all four array ids, since a missing extra gives 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that came before expansion starts ends the request here with no
					// result.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander takes the current id and name. The descriptive
							// fields copied below let the expanded playlist keep the same
							// metadata.
							expander = new PlaylistExpander(current.id, current.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.basePath = current.basePath;
								expander.format = current.format;
								expander.genre = current.genre;
								expander.artist = current.artist;
								// The four arrays are passed side by side to the expander, and
								// build produces the new playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled while it ran discards its result, even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intentExpanded);
						}
						// The save runs after the EXPANDED broadcast, so the persisted status
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread before it queues the intent, so a cancel takes
	 * effect at once rather than waiting behind the current request; the cancel intent is still
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @return the status last saved to the preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREFS_STATUS))
			s = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so the playlist outlives each service instance and can be shared with callers.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

private static final String PLAYLIST_PREFS = "com.ralronex.narodnamuzika.Radio192122.PlaylistManager";
static final String BROADCAST_PREFIX = "com.ralronex.narodnamuzika.Radio192122.PlaylistManager.broadcast.";
static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
static final String ACTION_PREFIX = "com.ralronex.narodnamuzika.Radio192122.PlaylistManager.action.";
static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

private static final String EXTRA_PREFIX = "com.ralronex.narodnamuzika.PlaylistManager.extra.";
static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

private static final String PREFS_STATUS = "STATUS";
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;	// milliseconds in a whole day

/**
 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
 * while onHandleIntent reads them on the worker thread.
 */
private volatile PlaylistLoader loader = null;
private volatile PlaylistExpander expander = null;
private volatile boolean cancelled = false;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
