/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome by broadcast. The current step is also written as a status name to private
 * shared preferences, so other components can poll it through the static status checks. A load
 * keeps a fresh playlist in the static current playlist. An expand must follow a load, because it
 * reads that same static playlist and builds a larger one from four resource string arrays,
 * optionally saving it afterwards. A cancel request is handled as soon as it arrives: it sets a
 * flag and cancels the active loader or expander, and the worker checks both after its step
 * returns.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192135_PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192135.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
    /**
     * Static so that a playlist loaded by one intent is still there for a later expand or save
     * intent, even in a new service instance within the same process; a load or an expand replaces
     * it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because onStartCommand writes cancel state from a different thread while
     * onHandleIntent is running a load or expand with these objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; it starts as
     * UNKNOWN for each instance, while the persisted value outlives the instance.
     */
    private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance and makes every
	 * later load or expand in it report cancellation.
	 */
	private volatile boolean cancelled;

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the value that setStatus persists and falls back to UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * commit writes synchronously, so a component polling getStatus right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) { 
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    public Radio192135_PlaylistManager() {
        super("Radio192135_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    	    final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, because queued intents wait
			// for the running one to finish; setting the flags here lets the running load or
			// expand stop early.
			if (ACTION_CANCEL.equals(action)) {
				// set the cancelled flag
				cancelled = true;
				// cancel loading
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	// cancel expanding
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// stop the service
	        	stopSelf();
    		}
    	}
		// The intent is still queued, cancel included, but onHandleIntent has no branch for the
		// cancel action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// make sure we stop the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// make sure to stop the expander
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
                // the default maximum age of a stored playlist is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // An empty filename is passed to broadcastError and included in the broadcast; a
                // missing one is omitted.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
                else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load wins and any playlist that was read is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// fire an intent with the result of the load operation
						if (playlist != null) {
		                	if (playlist != null) {
				        		// if we successfully loaded the playlist, fire a broadcast
				        		// store the playlist in memory for use
					        	Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio192135_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(Radio192135_PlaylistManager.EXTRA_FILENAME, filename);
					           	sendBroadcast(broadcastIntent);
				        	}
		                }
						else {
							// fire off a broadcast that we failed to load the playlist
				        	Intent broadcastIntent = new Intent();
							// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure.
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Radio192135_PlaylistManager.EXTRA_FILENAME, filename);
					        sendBroadcast(broadcastIntent);
						}
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
        		// retrieve the loaded playlist
	    		Playlist loadedPlaylist = Radio192135_PlaylistManager.getCurrentPlaylist();
	    		Playlist expandedPlaylist = null;
	    		if (loadedPlaylist != null) {
		    		String playlistId = loadedPlaylist.id;
	                // All four ids must be supplied; a missing one defaults to 0, which is not a
	                // valid resource id for getStringArray.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean shouldSave = false;
	                // A null filename passes this test, so shouldSave can be true without a name;
	                // savePlaylist then rejects it with ERROR_SAVING.
	                if (!"".equals(filename) && save)
	                	shouldSave = true;
					// Checked before any work is done, so a cancel received during the earlier
					// load stops the expand immediately.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
		    				// Stored in the field before expanding so that a cancel handled in
		    				// onStartCommand can reach it mid-expand.
		    				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
		    				if (expander != null) {
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);        		
	                			// The expanded playlist inherits these shared attributes from the
	                			// loaded one.
	                			expander.basePath = loadedPlaylist.basePath;
	                			expander.format = loadedPlaylist.format;
	                			expander.genre = loadedPlaylist.genre;
	                			expander.artist = loadedPlaylist.artist;
				    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
					}
					// Cancellation is checked first, so a result the expander still produced is
					// dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
		    		else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
			    			// fire a broadcast that the playlist was expanded
				        	Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replacing the current playlist means a later ACTION_SAVE writes the
					        // expanded version.
					        Radio192135_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Radio192135_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        sendBroadcast(broadcastIntent);
		    			}
		    			// Runs on the same worker call after the expanded broadcast; the status
		    			// then moves to SAVING and ends as SAVED or ERROR_SAVING.
		    			if (shouldSave)
		    				savePlaylist(expandedPlaylist, filename);
	                }
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
		    		}
	    		}
	    		else {
	    			// No playlist has been loaded yet, so the error broadcast carries neither a
	    			// filename nor an id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    		}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever playlist is current; if none is loaded, savePlaylist reports
    			// ERROR_SAVING.
    			Playlist playlist = Radio192135_PlaylistManager.getCurrentPlaylist();
    			savePlaylist(playlist, filename);
            }
        }
    }

	/**
	 * Returns a playlist only in the FRESH case; every other outcome returns null, leaving a
	 * status that explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
      		try {
	        	// The time is taken before loading, so the age is measured from when the request
	        	// started.
	        	final long currentTimeMillis = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (loader.isCancelled() || loader.hasFailed()) {
	            	// we were cancelled or stopped
	            	playlist = null;
	            }
	            else {
	            	// Example: maxAge 86,400,000 ms and a timestamp 90,000,000 ms ago give age
	            	// 90,000,000, so the playlist is STALE. A negative age, from a timestamp later
	            	// than now, is also stale, and a maxAge of 0 or less turns the check off.
	            	final long age = currentTimeMillis - loader.timestamp;
	            	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
	            		setStatus(PlaylistStatus.STALE);
	            	else {
	            		playlist = loader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
	            }
            }
        	catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        		playlist = null;
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		playlist = null;
        	}
        }
    	return playlist;
    }

	/**
	 * Any failure path (a null playlist, a null or empty filename, or an IOException) falls
	 * through to ERROR_SAVING; success returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Overwrites the shared loader field, which is why onDestroy checks for the SAVING
            // status before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                	loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
	            	Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                sendBroadcast(broadcastIntent);
                	return;
                } 
                catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192135.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so it reflects the setStatus call made
        // just before.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
	}
}
