/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * through PlaylistLoader and rejects it if it is too old. EXPAND builds a new playlist from the
 * current one plus four string-array resources through PlaylistExpander, and can save the result
 * afterwards. SAVE writes the current playlist to a file. Each step writes a PlaylistStatus name
 * to shared preferences, which the static helpers read back from other components, and each
 * outcome is sent as a broadcast. CANCEL is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after each blocking step.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the main app's playlist on its
 * own worker thread. Pending work can be cancelled with the CANCEL action.
 * 
 * Loading also estimates the playlist's age since the last file update.
 * 
 * As the whole service has only one <code>Playlist</code> in memory at any
 * given time, it maintains a static instance of the loaded playlist.
 */

public class Radio192144_PlaylistManager extends IntentService {
    
	/**
	 * Written only by CANCEL on the main thread and read on the worker thread, so it is volatile.
	 * Nothing resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The loaded or expanded playlist that EXPAND and SAVE work on. It is static, so every service
     * instance shares it and other classes can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Volatile because onStartCommand and onDestroy set its state from the main thread while the
     * worker uses it. A new instance replaces it on every load and every save.
     */
    private volatile PlaylistLoader fileStore;
    private volatile PlaylistExpander expander;
    
	/**
	 * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
	 * IOException. Status is set in every case except cancel and failure, which leave it at
	 * LOADING. Worked example: with the one-day default, a file timestamp two days before loading
	 * gives age 172800000 > 86400000, so the file is STALE. A maxAgeMillis of 0 or less turns the
	 * age check off.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
    	fileStore = new PlaylistLoader();
		try {
	    	if (fileStore != null) {
	    		Playlist playlist = null;
	    		long loadingStartMillis = System.currentTimeMillis();
    			// Blocks the worker thread. If CANCEL sets the loader state meanwhile, isCancelled
    			// becomes true once this call returns.
    			fileStore.load(this, path);
    			if (fileStore.isCancelled() || fileStore.hasFailed()) {
    				return playlist;
    			}
	    		
    			// Measured against the time loading started, so slow reads do not add to the age.
    			// A timestamp in the future gives a negative age, which also counts as stale.
    			long ageMillis = loadingStartMillis - fileStore.timestamp;
    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
    				setStatus(PlaylistStatus.STALE); 
    			}
    			else {
					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
    			}
    			return playlist;
	    	}    		
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
    	
    }

	/**
	 * Reads the same preferences file and key that setStatus writes. Returns UNKNOWN when the
	 * status has never been written, so callers can check state without a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
	 		    "com.ralronex.narodnamuzika.Radio192144.PlaylistManager", Context.MODE_PRIVATE);

	 	if (sharedPrefs != null)
	 		if (sharedPrefs.contains("STATUS"))
	 			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
   
	/**
	 * Lets other classes install the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist or a null or empty file name skips saving and falls through to
    	// ERROR_SAVING and an error broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		fileStore = new PlaylistLoader(playlist);  		
    		if (fileStore == null) return;
    		
			try {
				// If this throws an IOException, the stack trace is printed and the code below
				// reports ERROR_SAVING.
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
		    	// Skips the error reporting after a successful save.
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);

    }

	/**
	 * Updates the field first so broadcasts use the new status. commit() writes synchronously, so
	 * the static readers see the change as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(
	 		    "com.ralronex.narodnamuzika.Radio192144.PlaylistManager", Context.MODE_PRIVATE);

	 	if (sharedPrefs != null) {
      		SharedPreferences.Editor editor = sharedPrefs.edit();
      		if (editor != null) {
      			editor.putString("STATUS", status.name());
      			editor.commit();
      		}
	 	}		
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);		
	}
	
	public Radio192144_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio192144_PlaylistManager");
	}

	/**
	 * These helpers report the last status that was written, not whether the service is running
	 * right now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left to run so a write in progress is not cut off. Otherwise
		// a pending or running load is marked CANCELLED directly through its state field.
		if (status != PlaylistStatus.SAVING && 
				fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent == null) return;
		
		final String action = intent.getAction();

		if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Falls back to a maximum age of one day when the extra is missing.
			final long maxAgeMillis = 
				intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis); 
				
			/* we can be cancelled after a playlist has been loaded */
			if (!cancelled && 
					(fileStore == null || !fileStore.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						/* playlist successfully read and parsed, 
						 * broadcast PLAYLIST_LOADED 
						 */  
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Publishes the playlist before broadcasting, so a receiver that calls
						// getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
				    }
				} else {  
					/* playlist==null, so attempt loading failed */
					final Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if
					// the loader reported hasFailed.
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					return;
				}
			} else {
				// cancelled, so exit.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
		} else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;

			// Takes a snapshot of the static field so that changes made during expansion do not
			// affect this run.
			final Playlist originalList = currentPlaylist;
			if (originalList != null) {
				final String playlistId = originalList.id;
				
				final int resource_filePaths_id = 
					intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int resource_titles_id = 
					intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int resource_descrs_id = 
					intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int resource_trackTypes_id = 
					intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				boolean save = false;
				
				// A null file name also passes this check. If SAVE_AFTER_EXPANDING is true,
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName))
					save = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalList.id);
					return;
				} else if (originalList != null) {
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new PlaylistExpander(originalList.id, originalList.name);
						if (this.expander != null) {
							final String[] filePaths = 
								resources.getStringArray(resource_filePaths_id);
							final String[] titles = 
								resources.getStringArray(resource_titles_id);
							final String[] descriptions = 
								resources.getStringArray(resource_descrs_id);
							final String[] trackTypes = 
								resources.getStringArray(resource_trackTypes_id);
							final PlaylistExpander workerThread = this.expander;
							
							// Copies the original playlist's metadata into the expander before
							// expand runs. The arrays are passed in the order paths, titles,
							// descriptions, track types.
							workerThread.basePath = originalList.basePath;
							workerThread.format = originalList.format;
							workerThread.genre = originalList.genre;
							workerThread.artist = originalList.artist;
							expandedPlaylist = workerThread.expand(
									filePaths, titles, descriptions, trackTypes).build();
						}
					}
				} 
				
				// Checked after expand returns, because CANCEL can cancel the expander while it
				// runs.
				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						/* playlist successfully expanded, 
						 * broadcast PLAYLIST_EXPANDED 
						 */  
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Same ordering as the load path: publish the playlist, then broadcast its
						// id.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
								expandedPlaylist.id);
						sendBroadcast(broadcast);
				    }
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}					
			} else {
				// With no current playlist there is no id to report, so the error broadcast
				// carries neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static playlist. If it is null, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, 
					intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	       // Runs on the main thread before the intent is queued, so CANCEL can reach a load or
	       // expansion that is already in progress. stopSelf then leads to onDestroy, which
	       // cancels again.
	       if (intent != null) {
	            final String action = intent.getAction();
	            if ("com.ralronex.narodnamuzika.Radio192144.PlaylistManager.action.CANCEL".equals(action)) {
	            	cancelled = true;
	    			if (fileStore != null) 
	    				fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
	    			if (expander != null)
	    				expander.cancel();
	    			stopSelf();
	            }
	        }
	        // CANCEL is still passed to super and queued. onHandleIntent matches none of its
	        // branches for it, so it does nothing there.
	        return super.onStartCommand(intent,flags,startId);
	 }	
}
