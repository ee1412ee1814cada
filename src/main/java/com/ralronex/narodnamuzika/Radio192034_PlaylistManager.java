/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A load accepts a saved file only if it is no
 * older than the requested age. An expand builds a new playlist from the loaded one plus
 * string-array resources, and can then save it. A save writes the loaded playlist to a file. The
 * current playlist lives in a static field shared with other components, and each status change is
 * persisted to SharedPreferences so the static query methods can read it from any context.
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

public class Radio192034_PlaylistManager extends IntentService {
	/**
	 * Shared with other components through getLoadedPlaylist and setLoadedPlaylist; this class
	 * replaces it only after a successful load or expansion.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Used by the current load or save; onStartCommand and onDestroy reach it from the main thread
	 * to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared, so it also affects any intents this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts read this in-memory copy, while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	public Radio192034_PlaylistManager() {
		super("Radio192034_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads uncancelled, without failure, and fresh;
	 * otherwise returns null, setting STALE, NOT_FOUND or ERROR_LOADING on those paths.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading counts toward the playlist's
				// age.
				long nowTimestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long locationTimestamp = playlistStore.timestamp;
						// Example: a playlist saved one hour ago gives 3,600,000 ms, inside the
						// default 86,400,000; a negative value, where the saved timestamp is ahead
						// of the clock, counts as stale.
						long staleElapsedMillisecs = nowTimestamp - locationTimestamp;
						// A non-positive max age means the saved playlist never goes stale
						if (maxAgeMillis <= 0 || (staleElapsedMillisecs >= 0 && staleElapsedMillisecs <= maxAgeMillis)) {
							result = playlistStore.getPlaylist(this);
							setStatus (PlaylistStatus.FRESH);
						} else {
							setStatus (PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works with no service
	 * instance running; gives UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192034.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedBroadcast = new Intent();
					playlistSavedBroadcast.setAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedBroadcast);
					// Returning here skips the shared error reporting below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	// Keeps the status in memory and persists it so other components can query it
	private void setStatus (PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192034.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit() writes synchronously, so the status is stored before any broadcast sent
				// after this call.
				editor.commit();
			}
		}
	}
	
	/**
	 * Attaches the current status, so callers set the status first; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent eventBroadcast = new Intent();
		eventBroadcast.setAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.ERROR");
		eventBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		eventBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			eventBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			eventBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(eventBroadcast);
	}
	
	static boolean isExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use the persisted status, so they reflect the last status written, even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
    	// A running save is left to finish; other pending work is cancelled
    	if (status != PlaylistStatus.SAVING) {
	    	// Cancels by writing the loader's state directly, as onStartCommand does.
	    	if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
	
	/**
	 * Each branch sets its in-progress status before doing the work, so readStatus callers can see
	 * that work is under way.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel intent can arrive on the main thread
					// while the load is running.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedBroadcast = new Intent();
								playlistLoadedBroadcast.setAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								playlistLoadedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedBroadcast);
							}
						} else {
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedBroadcast);
						}
					}
				} else  {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load or expansion stored in the
				// static field.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String expandedPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An absent filename extra is null, not empty, so it passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						return;
					} else {
						expandedPlaylist = expandLoadedPlaylist (playlist, filesResId, titlesResId, descsResId, trackTypesResId);
					}
					// The expander can be cancelled from the main thread mid-run; its result is
					// then discarded and not stored.
					if (playlistExpander != null  && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent playlistLoadedBroadcast = new Intent();
							playlistLoadedBroadcast.setAction("com.ralronex.narodnamuzika.Radio192034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistLoadedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistLoadedBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus (PlaylistStatus.SAVING);
				// Saves the shared playlist as it stands, which may come from an earlier load or
				// expansion.
				savePlaylist (loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Copies the source playlist's id, name, base path, format, genre and artist into a new
	 * expander, then expands the four parallel string arrays and builds the result; returns null
	 * if no Resources are available.
	 */
	private Playlist expandLoadedPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionResId, int trackTypesResId) {
		Playlist result = null;
		final Resources res = getResources();
		if (res != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (playlistExpander != null) { 
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				final Playlist.PlaylistExpander expander = playlistExpander;
				expander.basePath = playlist.basePath;
				expander.format = playlist.format;
				expander.genre = playlist.genre;
				expander.artist = playlist.artist;
				result = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}

	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192034.PlaylistManager.action.CANCEL";

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
