/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a broadcast carrying a filename, playlist
 * id or status extra. The static currentPlaylist is the shared hand-off between requests: a
 * successful load or expand replaces it, and expand and save act on whatever it holds, so they
 * only do useful work after a playlist has been loaded or set. Status changes are kept in the
 * instance field and also in private SharedPreferences, where the static getStatus helpers read
 * them from any ContextWrapper. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander at once instead of waiting behind queued work.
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

public class Radio192066_PlaylistManager extends IntentService {

	private static final String ACTION_PLAYLIST_LOAD = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	
	private static final String ACTION_PLAYLIST_EXPAND = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_PLAYLIST_CANCEL = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVE = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192066.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	/**
	 * Shared by every instance for the life of the process; replaced by a successful load, a
	 * successful expand or setCurrentPlaylist, and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it to
	 * report a cancelled result.
	 */
	private volatile boolean cancelled;
	
	public Radio192066_PlaylistManager() {
		super("Radio192066_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and its
	 * timestamp is within maxAgeMillis; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, and a cancelled or failed load leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load starts, so the age is measured from the start
				// of the load.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// A maxAgeMillis of zero or less skips the age check; with the one-day default
					// of 86,400,000 ms, a timestamp two hours old gives diff 7,200,000 and counts
					// as FRESH, while a timestamp in the future gives a negative diff and counts
					// as STALE.
					if ((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so other components can see what the service is doing without a
	 * reference to it; a missing key gives UNKNOWN, and Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        boolean statusFound = false;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREFS_STATUS)) {
				String name = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
				statusFound = true;
			}
		}
		return (statusFound) ? status : PlaylistStatus.UNKNOWN;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise the playlist is wrapped in a loader that replaces the loader field, and a
	 * successful save gives SAVED and BROADCAST_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes the preference synchronously, so a receiver that calls getStatus after a
	 * broadcast sent later sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor!= null) {
				editor.putString(PREFS_STATUS, status.name()); 
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or expand that is still running or
		// pending is cancelled before the service is torn down.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
			// stop the running load
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When no max age is given, the default is one day: 1000*60*60*24 = 86,400,000 ms,
				// which still fits in an int before it is widened to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				Playlist playlist = null;					
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel from onStartCommand
					// or on the loader reports CANCELLED_LOADING instead of LOADED or NOT_LOADED.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// send broadcast to indicate load playlist result
						if (playlist != null) {
							if (playlist != null) {
								Intent intentResponse = new Intent();
								intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
								intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								intentResponse.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intentResponse);
							}
						}
						else {
							// The status extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// an exception.
							Intent intentResponse = new Intent();
							intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							intentResponse.putExtra(EXTRA_STATUS, status.name());
							intentResponse.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentResponse);
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				// Builds a new playlist from four string-array resources whose ids come from the
				// intent, copying basePath, format, artist and genre from the current playlist
				// into the expander.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist playlistExpanded = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				boolean mustSaveAfterExpand = false;
				String filename = "";
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs both a non-empty filename and the flag; a null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
						mustSaveAfterExpand = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The caller must supply all four resource ids, because the
								// default id of 0 makes Resources.getStringArray throw
								// Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.basePath = playlist.basePath;
								expander.format = playlist.format;
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								playlistExpanded = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked after the expand returns, so an expander cancelled
					// midway reports CANCELLED_EXPANDING even when a playlist was built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// send broadcast to indicate expand playlist result
						if (playlistExpanded != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistExpanded;
							intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							sendBroadcast(intentResponse);
						}
						// The save runs only after the EXPANDED broadcast, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (mustSaveAfterExpand) {
							savePlaylist(playlistExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expanding needs a current playlist; without one, the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	

}
