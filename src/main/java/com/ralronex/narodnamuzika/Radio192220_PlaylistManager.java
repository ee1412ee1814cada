package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles playlist loading, expanding and saving
 * asynchronously in a background service thread and send related broadcasts.
 * 
 */
public class Radio192220_PlaylistManager extends IntentService {

	// Playlist intent actions
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.action.SAVE";
	
	// Playlist intent extras
	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist broadcast intent actions
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192220.PlaylistManager.broadcast.PLAYLIST_SAVED";	

	// A reference to the current main playlist - kept in a static variable when the IntentService loads/expands it
	private static Playlist currentPlaylist;
		
	// A reference to the playlist loader, so we can cancel it (if we need to)
	private volatile Playlist.PlaylistLoader loader;
	
	// A reference to the playlist expander, so we can cancel it (if we need to)
	private volatile Playlist.PlaylistExpander expander;
	
	// Set once a cancel request has been received by this service
	private volatile boolean cancelled;
	
	// Current status of the whole playlist management process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio192220_PlaylistManager() {
		super("Radio192220_PlaylistManager");
	}

	// Getters

	/** Getter for the current main playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Private methods

	/** Tries to load the playlist from filename. Returns the loaded playlist, or null if it wasn't loaded for any reason */	
	private Playlist loadPlaylist(String filename, long maxageMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The playlist is read only if the loader was neither cancelled nor failed
				// after load; otherwise null is returned with the status left unchanged.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before load, so a slow load does not
					// push the file past its max age.
					long age = now - loader.timestamp;
					// A non-positive max age disables the freshness check; a negative age (file
					// time in the future) counts as stale, so no playlist is read.
					if (maxageMillisecs <= 0L || (age >= 0L && age <= maxageMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Returns the current status of the whole playlist management process */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192220.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Setter for the current main playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Tries to serialize playlist to filename, broadcasting either the saved or the error intent. */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast successful saving intent
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/** Sets the current status of the whole playlist management process to status */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is also persisted so the static getters can read it from other components; commit
		// writes synchronously on this worker thread.
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192220.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) return;
		final SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/** Broadcasts the BROADCAST_ERROR broadcast along with filename and playlistId, if not null, and status */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field last set by setStatus, so callers must set the error status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/** Whether the stored status is EXPANDING */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Whether the stored status is LOADING or EXPANDING */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/** Whether the stored status is SAVING or EXPANDING */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				 || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone while the status is SAVING, so a save in progress
		// can finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the caller gives
				// no max age.
				final long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxageMillisecs);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast playlist not loaded intent request
						Intent brintent = new Intent();
						brintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						brintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (FRESH, STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why nothing loaded.
						brintent.putExtra(EXTRA_STATUS, status.name());
						brintent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(brintent);
					} else if (playlist != null) {					
						// Broadcast playlist loaded intent request
						Intent brintent = new Intent();
						brintent.setAction(BROADCAST_PLAYLIST_LOADED);
						brintent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						brintent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(brintent);
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = Radio192220_PlaylistManager.getCurrentPlaylist();
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Missing resource ids default to 0, which getStringArray would reject, so
					// callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving after expanding can still be
					// requested and then fails in savePlaylist with ERROR_SAVING.
					final boolean saveafter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the base playlist, so the expanded
								// playlist keeps its base path, format, artist and genre.
								expander.basePath = basePlaylist.basePath;
								expander.format = basePlaylist.format;
								expander.artist = basePlaylist.artist;
								expander.genre = basePlaylist.genre;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation takes precedence over a built result, so a cancelled expansion
					// is never published or saved.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast playlist expanded intent request
							Intent brintent = new Intent();
							brintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the expanded one.
							currentPlaylist = expandedPlaylist;
							brintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(brintent);
						}							
						// Saving runs only after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
						if (saveafter) {							
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio192220_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);			
			} else if (ACTION_CANCEL.equals(action)) { 
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the caller's thread because onHandleIntent runs queued
			// intents one at a time and would only see it after the current work.
			if (ACTION_CANCEL.equals(action)) {		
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
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
