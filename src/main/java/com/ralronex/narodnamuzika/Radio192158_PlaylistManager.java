/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome through broadcasts. The working playlist lives in a static field
 * that other code reads and replaces through getCurrentPlaylist and setCurrentPlaylist. LOAD fills
 * that field, EXPAND replaces it with a playlist built from it plus string-array resources, and
 * SAVE writes it to a file. Every status change is committed to SharedPreferences, so readStatus
 * and the is… helpers can check progress without binding to the service. CANCEL is handled in
 * onStartCommand on the main thread, which sets volatile flags that onHandleIntent checks after
 * the work returns.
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

public class Radio192158_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed one. It
	 * stays null until a LOAD succeeds or setCurrentPlaylist assigns it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile to keep the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status that setStatus wrote. Broadcasts use it for their STATUS
	 * extra, and onDestroy checks it so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent loader and expander are kept in fields so that onStartCommand and onDestroy,
	 * running on other threads, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Radio192158_PlaylistManager() {
		super("Radio192158_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Radio192158_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load was not cancelled, did not fail and the file is
	 * recent enough; otherwise it returns null. On a null return the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays LOADING if the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {

		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null)
			return null;
		try {
			// Age is measured from the moment the load started, so the time spent reading does not
			// count against the limit.
			long now = System.currentTimeMillis();
			fileLoader.load(this, filename);

			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				// Check if the file is recent enough.
				// No maxAge means it doesn't matter how old it is 
				long age = now - fileLoader.timestamp;
				// With the default maxAge of 86,400,000 ms, a file stamped 2 hours ago has age
				// 7,200,000 and is FRESH, while one stamped 25 hours ago is STALE. A timestamp in
				// the future gives a negative age and is STALE, unless maxAge is 0 or less.
				if ((maxAgeMillisec <= 0) || ((age >= 0) && (age <= maxAgeMillisec))) {
					playlist = fileLoader.getPlaylist(this);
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
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted in the same preferences file. It returns UNKNOWN
	 * if no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192158.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio192158_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any loader
	 * is created. Setting SAVING before the write makes onDestroy leave this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null)
			return;
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// inform the UI that we are done saving
			Intent intent = new Intent();
            intent.setAction("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated before it is persisted so that a broadcastError call right after this
	 * one sends the new status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192158.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit instead of apply because we need to know when the change has finished
				editor.commit();
			}
		}
	}

	/**
	 * Callers set a status just before calling this, so the STATUS extra tells receivers which
	 * operation failed and how. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    	intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
	}

	/**
	 * These helpers compare only the last persisted status, so they show what the service last
	 * recorded, not whether an instance is running now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// cancel any ongoing operation
		// do not cancel savePlaylist requests. Let them run their course.
		if (((status != PlaylistStatus.SAVING)) && (fileLoader != null) && 
				(fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread and dispatches on the intent action. If no MAX_AGE extra is given,
	 * the maximum age defaults to 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    if ("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.action.LOAD".equals(action)) {
		    	final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
		    	final long maxAgeMillisec = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
		    	// LOADING is set before the filename is checked, so an empty name moves the status
		    	// from LOADING to ERROR_LOADING.
		    	setStatus(PlaylistStatus.LOADING);
		    	if ((filename != null) && (!"".equals(filename))) {
		    		// the UI decides what to do upon getting the
		    		// appropriate broadcast message (PLAYLIST_LOADED or PLAYLIST_NOT_LOADED)
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			    	// Cancellation can come from the CANCEL flag, from a loader that
			    	// onStartCommand or onDestroy marked as cancelled, or from an expander left
			    	// cancelled by an earlier EXPAND in this instance.
			    	if (!cancelled && ((fileLoader == null) || !fileLoader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
				    		// notify the UI that we finished loading the playlist
			    			if (playlist != null) {
			    				Intent broadcast = new Intent();
			    	            broadcast.setAction("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	            // The shared playlist is replaced before the broadcast is sent, so
			    	            // a receiver that calls getCurrentPlaylist already gets the new
			    	            // one.
			    	            Radio192158_PlaylistManager.currentPlaylist = playlist;
			    	            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			    	            sendBroadcast(broadcast);
			    			}
						} else {
				    		// notify the UI that we failed to load the playlist
							// or that the playlist is too old
				    		Intent broadcast = new Intent();
				    		broadcast.setAction("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The STATUS extra lets the receiver tell STALE, NOT_FOUND and
				    		// ERROR_LOADING apart, or see LOADING when the loader failed without
				    		// throwing.
				    		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				    		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				    		sendBroadcast(broadcast);
						}
			    	} else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    } else if ("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion always starts from the shared playlist. If no playlist has been loaded
		    	// or set, it ends with ERROR_EXPANDING and an error broadcast that carries no ids.
		    	Playlist sourcePlaylist = Radio192158_PlaylistManager.currentPlaylist;
		    	Playlist expandedPlaylist = null;
		    	if (sourcePlaylist != null) {
		    		String sourcePlaylistId = sourcePlaylist.id;
		    		// Resource ids default to 0 when the extra is missing. An id that does not
		    		// name a string array makes getStringArray throw Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		String targetFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
		    		// save the expanded playlist only if requested and the file name is not empty
		    		boolean save = (!"".equals(targetFilename)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		// The flag is checked only once, before the expansion starts. A cancel that
		    		// arrives during the expansion is caught afterwards through
		    		// expander.isCancelled().
		    		if (cancelled) {
		    			// self-stop requested
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.id);
		    			return;
		    		} else if (sourcePlaylist != null){
		    			Resources resources = getResources();
			    		if (resources != null) {
		    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		    				if (expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			expander.artist = sourcePlaylist.artist;
				    			expander.format = sourcePlaylist.format;
				    			expander.basePath = sourcePlaylist.basePath;
				    			expander.genre = sourcePlaylist.genre;
				    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
			    		}
		    		}
		    		
		    		// Cancellation is checked before the result, so a playlist built by a
		    		// cancelled expander is thrown away and the shared playlist is left unchanged.
		    		if (expander != null && expander.isCancelled()) {
		    			// the PlaylistExpander instance was cancelled externally
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylistId);
		    		} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// notify the UI that we finished expanding the playlist
		    			if (expandedPlaylist != null) {
		    				Intent broadcast = new Intent();
		    	            broadcast.setAction("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the shared one before the broadcast,
			    			// and receivers get only its id.
			    			Radio192158_PlaylistManager.currentPlaylist = expandedPlaylist;
		    	            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    	            sendBroadcast(broadcast);
		    			}
		    			// The save runs after the EXPANDED broadcast, so the status goes from
		    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    			if (save)
		    				savePlaylist(expandedPlaylist, targetFilename);
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, sourcePlaylistId);
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
		    } else if ("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.action.SAVE".equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
		    	savePlaylist(Radio192158_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		    } else if ("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.action.CANCEL".equals(action)) {
		    	// this action is handled by onStartCommand()
		    }
		}
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued for
	 * onHandleIntent. CANCEL therefore acts at once instead of waiting behind work already in
	 * progress. stopSelf leads to onDestroy, which cancels anything still pending or running
	 * except a save.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// asynchronously cancel whatever this service is doing
		// please note: a "cancelled" status may not mean that no action has been taken yet.
		// it only means that attempts to cancel this service were made externally
		if (intent != null) {
			final String action = intent.getAction();
		    if ("com.ralronex.narodnamuzika.Radio192158.PlaylistManager.action.CANCEL".equals(action)) {
		    	cancelled = true;
		    	if (fileLoader != null)
		    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (expander != null)
		    		expander.cancel();
		    	stopSelf();
		    }

		}
		return super.onStartCommand(intent, flags, startId);
	}

}
