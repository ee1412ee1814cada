/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Progress is kept as a PlaylistStatus, both in a field and
 * in private shared preferences, so other components can poll it through the static getStatus
 * helpers. A successful load or expand is stored in the static currentPlaylist, which expand and
 * save then read, so those actions depend on an earlier load or a setCurrentPlaylist call. Cancel
 * requests arrive through onStartCommand on the main thread and mark the live loader and expander,
 * and onHandleIntent checks those marks once the work returns.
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

public class Radio192038_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREFERENCES_NAME = "com.ralronex.narodnamuzika.Radio192038.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Shared by every instance of the service and outlives it; written on a successful load, on a
	 * successful expand, or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and its age is within
	 * the limit; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with the
	 * caller's LOADING left in place after a cancel or a failure without an exception. Example:
	 * with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, age exceeds
	 * the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) { // skip when the load was cancelled or failed
					long age = now - loader.timestamp;
					// A limit of zero or less turns off the age check, and a negative age (a
					// timestamp later than now) counts as stale.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);					
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	/**
	 * Reads the persisted value, so it works from any context without a service instance, and
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// check if the status preference exists
			if (sharedPreferences.contains(STATUS)) {
				// The stored string comes from setStatus as an enum name, which is what valueOf
				// expects.
				retVal = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}		
		return retVal;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio192038_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a successful save returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!= null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast saved playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio192038_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(broadcastIntent);		
				
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast sent
	 * after this call, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// broadcast the error with the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio192038_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) 		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcastIntent);			
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	public Radio192038_PlaylistManager() {
		super("Radio192038_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// avoid cancelling the loader while a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) 	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored before the filename is checked, so pollers see the job as busy at
			// once; a missing or empty filename ends in ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);		
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Check if the loader has been stopped by the user
					if (!(cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							
							// broadcast loaded playlist
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Radio192038_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcastIntent);			
							}
						}
						else {
							// broadcast not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio192038_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
							sendBroadcast(broadcastIntent);			
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean okToSave = false;
				Playlist playlistToExpand = null;
				Playlist expandedPlaylist = null;

				if (currentPlaylist != null) {
					playlistToExpand = currentPlaylist;
				}

				String unexpandedPlaylistId = null;
				String filename = null;
				
				if (playlistToExpand != null) {
					unexpandedPlaylistId = playlistToExpand.id;
					
					// Any id left at its default of 0 makes getStringArray throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						okToSave = true;
					}
					// A cancel that arrived before the expander was built returns here without
					// starting the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);						
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {			
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// copy in latest playlist properties into the playlist expander
								expander.basePath = playlistToExpand.basePath;
								expander.format = playlistToExpand.format;
								expander.genre = playlistToExpand.genre;
								expander.artist = playlistToExpand.artist;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}						
						}										
					}
					// Checked before expandedPlaylist, so a cancelled expansion is reported as cancelled
					// even if it produced a result.
					if (expander != null && expander.isCancelled()) { // if loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast expanded playlist
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio192038_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so receivers calling getCurrentPlaylist get the new one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(broadcastIntent);			
						}
						
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING, then SAVED or ERROR_SAVING.
						if (okToSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}	
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// rest of processing is in a separate method as this may also be called from 'on complete expanding'
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)	expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

}
