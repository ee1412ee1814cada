/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. Clients send intents with LOAD, EXPAND, SAVE or CANCEL
 * actions. CANCEL is intercepted in onStartCommand on the main thread, so it can flag the loader
 * or expander already running before the queue reaches it. The static currentPlaylist is shared
 * with clients: successful LOAD and EXPAND replace it, and EXPAND and SAVE read it, so one must be
 * loaded or set first. Every status change is also written to shared preferences, so the static
 * query methods work while the service is not running.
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

public class Radio192123_PlaylistManager extends IntentService {
	// playlist associated with current activity instance
	private static Playlist currentPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; the load and expand paths check it before reporting or starting
	 * work.
	 */
	private volatile boolean cancelled;
	
    /**
     * Held as fields so the main-thread cancel paths can reach the operation in progress;
     * loadPlaylist and savePlaylist both replace loader.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
	

	// front end methods for clients
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; stored values come only
     * from setStatus, which writes enum names that valueOf accepts.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// we keep this accessible, even when our service is not running,
    	// so clients will know the status of the last activity, even after
    	// our application had been paused
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // The preference file name and key must match the ones setStatus writes.
        final SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192123.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) { 
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }

    
    /**
     * These helpers read the persisted status, so they report the last phase even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus sts = getStatus(contextWrapper);
    	return (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING); 
    }

    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);  
    }

    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus sts = getStatus(contextWrapper);
    	return (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING); 
    }
    
    
    
    // back end methods called by android
    
    
    public Radio192123_PlaylistManager() {
        // Names the worker thread that IntentService uses for onHandleIntent.
        super("Radio192123_PlaylistManager");
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A loader is not cancelled while the status is SAVING, so a save in progress can finish; a
     * pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// cancel any pending background operations
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if ((loader.isPending() || loader.isRunning()) ) 
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null) {
    		if ((expander.isPending() || expander.isRunning()) ) 
    			expander.cancel();
    	}
    	super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so CANCEL flags the running work at
     * once; the intent is still passed to super and reaches onHandleIntent, where CANCEL does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
    		final String action = intent.getAction();
        	if ("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.CANCEL".equals(action)) {
        			this.cancelled = true;
        			if (loader != null)
        				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        			if (expander != null)
        				expander.cancel();
        			stopSelf();
        	}
        }
       return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// requests are handled sequentially by IntentService

    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		// Status becomes LOADING first, so isLoadingOrExpanding is true for the whole load;
    		// maxAge defaults to one day.
    		if ("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
    			long maxAge =  intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 

    			// A missing or empty filename skips loading and reports ERROR_LOADING.
    			if (filename != null && !"".equals(filename)) {
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        			// Any cancel flag suppresses the result; otherwise the status left by
        			// loadPlaylist is reported: FRESH with a playlist, or STALE, NOT_FOUND,
        			// ERROR_LOADING, or LOADING when the loader failed without throwing.
        			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
        				// notify client of load result
        				if (loadedPlaylist != null) {
        					if (loadedPlaylist != null) {
        	                    Intent broadcastIntent = new Intent();
        	                    broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                    // The shared playlist is replaced before the broadcast, so
        	                    // receivers calling getCurrentPlaylist see the loaded one.
        	                    currentPlaylist = loadedPlaylist;
        	                    broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        	                    sendBroadcast(broadcastIntent);
            				}
        				} else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells the receiver why nothing was loaded.
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
        				}
    	    		} else {
    	    			// loading was cancelled
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(filename, null);
    	    		}
    			} else {
    				// no filename specified - cannot load
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
    			}

    		} else if ("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.EXPAND".equals(action)) {
    			// EXPANDING is persisted before any work, so isExpanding and isSavingOrExpanding
    			// are true throughout.
    			setStatus(PlaylistStatus.EXPANDING);
	    		final Playlist playlist = currentPlaylist;

	    		if (playlist != null) {
	    			String playlistId = playlist.id;
	    			// Each extra names a string-array resource; index i of the four arrays is
	    			// passed together to the expander.
	    			int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	    			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	    			// A non-empty filename and the extra are both needed; a null filename passes
	    			// this test, and savePlaylist then reports ERROR_SAVING.
	    			boolean save_after_expanding = !"".equals(filename) &&
	    				intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			Playlist playlistOut = null;

	    			// A CANCEL already received stops the expand before any resources are read.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			} else if (playlist != null) {
	    				// we need to access resources
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					// create and expand new playlist
	    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    					if (expander != null) {
	    						String filesResList[];
	    						String titlesResList[];
	    						String descriptionsResList[];
	    						String trackTypesResList[];
	    						filesResList = resources.getStringArray(filesResId);
	    						titlesResList = resources.getStringArray(titlesResId);
	    						descriptionsResList = resources.getStringArray(descriptionsResId);
	    						trackTypesResList = resources.getStringArray(trackTypesResId);

	    						// The metadata of the source playlist is copied so the expanded
	    						// playlist keeps its base path, format, genre and artist.
	    						expander.basePath = playlist.basePath;
	    						expander.format = playlist.format;
	    						expander.genre = playlist.genre;
	    						expander.artist = playlist.artist;

	    						// The expander builds a new playlist; playlistOut stays null when
	    						// resources are unavailable, which leads to ERROR_EXPANDING below.
	    						playlistOut = expander.expand(filesResList, titlesResList, descriptionsResList, trackTypesResList).build();
	    					}
	    				}
	    			}
	    			// A cancelled expander wins over any result, so a partly built playlist is
	    			// never published.
	    			if ((expander != null && expander.isCancelled()) ) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (playlistOut != null) {
	    				setStatus(PlaylistStatus.EXPANDED);

	    				// notify client of expanded playlist
	    				if (playlistOut != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Publishing before saving means the shared playlist is already the
	    					// expanded one if the save fails.
	    					currentPlaylist = playlistOut;
	    					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistOut.id);
	    					sendBroadcast(broadcastIntent);
	    				}

	    				// save expanded playlist
	    				if (save_after_expanding) {
	    					// savePlaylist moves the status on from EXPANDED to SAVING and then
	    					// SAVED or ERROR_SAVING.
	    					savePlaylist(playlistOut, filename);
	    				}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    		} else {
	    			// no playlist to expand
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	           
	    	} else if ("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever playlist is shared; a null playlist or filename gives
    			// ERROR_SAVING and an error broadcast.
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
    			
    		} else if ("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.action.CANCEL".equals(action)) {
    			// handled in onStartCommand
    			
    		}
    	}
	}


	/**
	 * Returns a playlist only when it loads and is fresh. Example: maxAge 86,400,000 and a
	 * timestamp two hours old give age 7,200,000, which is within maxAge, so FRESH. A timestamp in
	 * the future makes age negative, so STALE. A maxAge of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// create loader, if required
		if ( (loader = new Playlist.PlaylistLoader()) != null) {
    		try {
	        	// The time is taken before loading, so time spent loading does not count toward
	        	// the age.
	        	long now_millisecs = System.currentTimeMillis();
				// import playlist
			    loader.load(this, filename);
			    // A cancelled or failed load returns null and leaves the status at LOADING.
			    if (! (loader.isCancelled() || loader.hasFailed()) ) {
			    	long loader_timestamp = loader.timestamp;
			    	long age = now_millisecs - loader_timestamp ;
			    	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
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


	/**
	 * Wraps the playlist in a new loader stored in the field. On success it broadcasts
	 * PLAYLIST_SAVED and returns; invalid input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED); 

				// notify client of saved playlist
            	{
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously on the
	 * worker thread before the next step; getStatus reads this key.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	// this service persists status relevant outside the context of this executing service instance
		// so that its clients will know the status of the last activity, even after this application
		// had been paused

    	SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192123.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) { 
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}		
	}


	/**
	 * Carries the current status name; filename and playlist id are added only when non-null, so
	 * receivers must allow either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192123.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 	
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 	
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
}
