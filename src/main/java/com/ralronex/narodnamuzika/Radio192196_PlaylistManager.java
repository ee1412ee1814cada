/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, picking the
 * job from the intent action (LOAD, EXPAND, SAVE, CANCEL). The resulting playlist is kept in a
 * static field that the rest of the process reads through getCurrentPlaylist. Every step writes
 * its status to SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * query it from any ContextWrapper. Results go out as broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR). EXPAND and SAVE work on the
 * current playlist, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader and expander.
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

public class Radio192196_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives this service instance and callers can still read it after
	 * the service stops.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand and never reset within this instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the status; setStatus also persists it for the static queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio192196_PlaylistManager() {
		super("Radio192196_PlaylistManager");
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough. It returns null when
	 * loading is cancelled, fails, is stale, is not found or raises an IOException. A maxAge of
	 * zero or less turns the age check off, and a timestamp in the future counts as stale.
	 * Example: with maxAge 86,400,000 ms (one day) and a file 25 hours old, the age is 90,000,000,
	 * which is more than maxAge, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeFilenameMilliSecs) {
		playlistStore = new Playlist.PlaylistLoader();
	    
	    Playlist rPlaylist = null;
	    
		if(playlistStore != null){
			try {			    
				// The time is taken before the load, so time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// Returns without changing the status, which leaves it at LOADING;
				// onHandleIntent's cancel check or its PLAYLIST_NOT_LOADED broadcast then reports
				// the outcome.
				if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return null;
				}
				
				long ageFilenameMilliSecs = now - playlistStore.timestamp;
				if(
				    maxAgeFilenameMilliSecs > 0L &&
				    (ageFilenameMilliSecs < 0L || ageFilenameMilliSecs > maxAgeFilenameMilliSecs)
				) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					rPlaylist = playlistStore.getPlaylist(this);
					 
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rPlaylist;
	}
	
	
	/**
	 * Reads the status that setStatus persisted. Returns UNKNOWN when the key is absent, for
	 * example before the service has ever run.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus rStatus = PlaylistStatus.UNKNOWN;		
		
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192196.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")) {
			rStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return rStatus;
	}
	
	static void setCurrentPlaylist(Playlist pls) {
		currentPlaylist = pls;
	}
	
	/**
	 * A null playlist (such as a SAVE before any LOAD), a null filename or an empty filename is
	 * reported as ERROR_SAVING. A successful save sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist pls, String filename) {
		if((pls == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistLoader(pls);
		
    	if(playlistStore == null) {
    		return;
    	}
    	
    	try {
    		playlistStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

        	Intent intent = new Intent();
        	intent.setAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows the call.
	 */
	private void setStatus(PlaylistStatus value){
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192196.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String pls_id) {

    	Intent intent = new Intent();
    	intent.setAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null) {
    		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(pls_id != null) {
    		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pls_id);
    	}
    	sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		return (getStoredStatus(ctxtWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it because an expand may save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper ctxtWrapper) {
		PlaylistStatus rStatus = getStoredStatus(ctxtWrapper);
		return (
			(rStatus == PlaylistStatus.LOADING) ||
			(rStatus == PlaylistStatus.EXPANDING)
		);
	}
	
	static boolean isSaving(ContextWrapper ctxtWrapper) {
		PlaylistStatus rStatus = getStoredStatus(ctxtWrapper);
		return (rStatus == PlaylistStatus.SAVING || rStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		// Leaves the loader alone while a save is in progress; a pending or running load is marked
		// CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to a maximum age of one day when the extra is missing.
				long maxAgeFilenameMilliSecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist pls = loadPlaylist(filename, maxAgeFilenameMilliSecs);
					// Cancellation takes precedence, even when a playlist was loaded.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pls != null) {
						if(pls != null) {
					    	Intent oIntent = new Intent();
					    	oIntent.setAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	oIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// The playlist is stored before the broadcast, so receivers can fetch
					    	// it with getCurrentPlaylist.
					    	currentPlaylist = pls;
					    	oIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					    	sendBroadcast(oIntent);
						}
					}
					else {
				    	Intent oIntent = new Intent();
				    	oIntent.setAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	oIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status holds the reason loadPlaylist left behind, such as STALE,
				    	// NOT_FOUND or ERROR_LOADING.
				    	oIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				    	oIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				    	sendBroadcast(oIntent);						
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pls = currentPlaylist;
				if(pls != null) {
					String pls_id = pls.id;
					
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// False when the extra is missing. A null filename passes the empty-string
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (
						!"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					);
					
					Playlist newPls = null;
					
					// Checked once before the expander exists; a CANCEL that arrives later is seen
					// through expander.isCancelled.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls.id);
						return;
					}
					else if(pls != null) {
						Resources res = getResources();
						if(res != null) { 
							expander = new Playlist.PlaylistExpander(pls.id, pls.name);
							if(expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the current playlist's base path,
								// format, genre and artist; its tracks come from the four parallel
								// resource string arrays.
								expander.basePath = pls.basePath;
								expander.format = pls.format;
								expander.genre = pls.genre;
								expander.artist = pls.artist;
								
								newPls = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls_id);
					}
					else if(newPls != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(newPls != null) {
					    	Intent oIntent = new Intent();
					    	oIntent.setAction("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	oIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	// Replaces the current playlist before the broadcast and before the
					    	// optional save, so the save writes the expanded version.
					    	currentPlaylist = newPls;
					    	oIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPls.id);
					    	sendBroadcast(oIntent);
						}
						
						if(saveAfterExpanding) {
							savePlaylist(newPls, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pls_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whichever playlist is current when this intent is dequeued.
				setStatus(PlaylistStatus.SAVING);
				Playlist pls = currentPlaylist;
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				savePlaylist(pls, filename);
			}
			else if ("com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	} // onHandleIntent()
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so it reaches a job already
		// running on the worker thread. Passing the intent to super still queues it, and
		// onHandleIntent then ignores it.
		if(
		    (intent != null) &&
		    "com.ralronex.narodnamuzika.Radio192196.PlaylistManager.action.CANCEL".equals(intent.getAction())
		)
		{
			cancelled = true;
			
			if(playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
