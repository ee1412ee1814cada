/*
 * An IntentService that loads a playlist from a file, expands the in-memory playlist from
 * string-array resources, and saves it. It handles one intent at a time on its worker thread and
 * reports each result as a broadcast: loaded, not loaded, expanded, saved or error. Each phase is
 * written as a PlaylistStatus both to a field and to private shared preferences, so other
 * components can query it through the static helpers. The playlist is held in a static field, and
 * EXPAND and SAVE work on whatever that field holds. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags the cancel and stops the running loader or expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192174_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file; its "STATUS" key holds the name of the last
	 * PlaylistStatus written by updateStatus.
	 */
	private static final String PREFS_NS = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager";

	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum playlist age when a LOAD intent has no age extra: 24 * 60 * 60 * 1000 =
	 * 86400000 ms, one day.
	 */
	private static final long MILLISECSECONDS_PER_DAY = 86400000L;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, so it is volatile to make the write visible across threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it is shared by every instance of the service and is reachable through
	 * getLoadedPlaylist and setLoadedPlaylist without a service instance.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * send its name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Radio192174_PlaylistManager() {
		super("Radio192174_PlaylistManager");
	}
    
	/**
	 * Returns the playlist only when the loader neither fails nor is cancelled and the file is
	 * fresh. Otherwise it returns null and the status explains why. Example: with maxAgeMillis
	 * 86400000 and a file stamped two hours ago, age is 7200000, so the result is FRESH. A
	 * timestamp in the future makes age negative, which is STALE. A maxAgeMillis of zero or less
	 * turns the age check off. If the loader stops on its own without throwing, the status is left
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long lastModified = 0;
		
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {				
			try {
				long now = System.currentTimeMillis();

				//load and check if expired 
				loader.load(this, filename);  //get last modified
				if (!loader.isCancelled() && !loader.hasFailed()) {
					lastModified = loader.timestamp;		
					long age = now - lastModified;
					if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {					
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {	
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
		} 
		return result;
	}

	/**
	 * Reads from preferences rather than a field, so any context can call it without a running
	 * service. It returns UNKNOWN when no status was ever stored. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return result;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio192174_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected before any write, giving
	 * ERROR_SAVING and an error broadcast. An IOException while writing falls through to the same
	 * error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
			
				Intent loaded = new Intent();
				loaded.setAction(BROADCAST_PLAYLIST_SAVED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				loaded.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(loaded);				
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before this method returns and a
	 * readStatus call made right after sees it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NS, Context.MODE_PRIVATE);
		if (prefs != null)	{
			Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra tells receivers which phase failed. The filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcast);				
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public void onDestroy() { 
		// While status is SAVING, the loader is left running, so a write in progress is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { 
			loader.state = PlaylistLoader.LoaderState.CANCELLED; 
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) { 
			expander.cancel(); 
		}
		super.onDestroy(); 
	}
	
	@Override
	protected void onHandleIntent(Intent serviceIntent) {
		
		if (serviceIntent != null) {
			final String act = serviceIntent.getAction();
			
			// The status is set to LOADING before the filename is checked, so readers of the
			// preferences see a load in progress even when it fails at once.
			if (ACTION_LOAD.equals(act)) {	
				final String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);		
				updateStatus(PlaylistStatus.LOADING);
				final long maxAge = serviceIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECSECONDS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(
							filename, maxAge);
					// The result is dropped if cancellation came from any source: the service
					// flag, the loader or the expander. That case is reported as
					// CANCELLED_LOADING.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								Intent loadedBroadcast = new Intent();
								loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT
										);
								loadedPlaylist = loaded;
								loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedBroadcast);				
							}
						} else {
							// The null result is sent with the current status, so receivers can
							// tell STALE, NOT_FOUND or ERROR_LOADING apart. The status is still
							// LOADING when the loader stopped without throwing.
							Intent expiredBroadcast = new Intent();
							expiredBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							expiredBroadcast.addCategory(Intent.CATEGORY_DEFAULT
									);
							expiredBroadcast.putExtra(EXTRA_STATUS
									, status.name());
							expiredBroadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(expiredBroadcast);				
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
		    } else if (ACTION_EXPAND.equals(act)) {
				updateStatus(PlaylistStatus.EXPANDING);
		    	final Playlist playlist = loadedPlaylist; //note that the PLAYLIST_ID was specified in the loaded playlist
				String srcPlaylistId  = null;
				Playlist  result = null;		
				if (playlist != null) {
					srcPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					final int filesResId = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savingFilename = serviceIntent.getStringExtra(EXTRA_FILENAME);		
					// Saving happens only when the flag is true and the filename is not the empty
					// string. A null filename passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savingFilename) && serviceIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,  false);
					
					// A cancel that arrived before expansion began ends the intent here, before
					// any resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander == null) {
								result = null;
							} else { 							
								String[] files = res.getStringArray(filesResId);			
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] types = res.getStringArray(typesResId); 			
								// Header fields are copied from the loaded playlist so the
								// expanded result keeps its base path, format, genre and
								// artist.
								expander.basePath = playlist.basePath;
								expander.format = playlist.format;
								expander.genre = playlist.genre;
								expander.artist = playlist.artist;
								result = expander.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					
					// A cancelled expander takes precedence over any result it produced.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					} else if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);								
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one, so later SAVE intents
							// write the expanded version.
							loadedPlaylist = result;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID
									, result.id);
							sendBroadcast(expandedBroadcast);				
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, savingFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				} else {
					// EXPAND with no playlist in the static field: the error broadcast carries
					// neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_SAVE.equals(act)) {	
		    	updateStatus(PlaylistStatus.SAVING);
		    	// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
		    	savePlaylist(loadedPlaylist, serviceIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(act)) {	
					// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) { 
					loader.state = PlaylistLoader.LoaderState.CANCELLED; 
				} 
				if (expander != null) { 
					expander.cancel(); 
				}
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation of the loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on to the queue and reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId); 
	} 
}
