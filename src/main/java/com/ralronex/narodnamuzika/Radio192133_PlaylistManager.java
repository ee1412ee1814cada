/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records its status in the volatile field and in private SharedPreferences under "STATUS", so
 * other components can poll it through readStatus and the is* helpers without binding. Results go
 * out as broadcasts for loaded, not loaded, expanded, saved and error. EXPAND and SAVE act on the
 * static current playlist, so a LOAD, EXPAND or setCurrentPlaylist must come first, while CANCEL
 * is acted on in onStartCommand on the calling thread.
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
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192133_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; it mirrors the last value written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so every later load or expand handled by this instance
	 * reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; access is not synchronized.
	 */
	private static Playlist currentPlaylist;
	
	public Radio192133_PlaylistManager() {
		super("Radio192133_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}		
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; only a pending or
		// running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
    			// The value is in milliseconds and defaults to one day when the extra is absent.
    			long secs = intent.getLongExtra(
    					"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			// A null or empty filename skips loading and ends in ERROR_LOADING with an error
    			// broadcast.
    			if (filename != null && (!"".equals(filename))) {
    				Playlist pl = loadPlaylist(filename, secs);
	    			// Any cancellation counts here, whether from the flag, the loader, or an
	    			// expander kept in the field from an earlier EXPAND, and it turns even a
	    			// loaded playlist into CANCELLED_LOADING.
	    			if(!cancelled && !(storage != null && storage.isCancelled())
	    					&& !(expander != null && expander.isCancelled())) {
	        			if (pl != null) {
	        				//if a playlist has been successfully loaded
	        				if (pl != null) {
	            				//only send PlaylistLoaded intent if we have a playlist to show
	            				Intent broadcastIntent = new Intent();
	            				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The current playlist is replaced before the broadcast so that
	            				// receivers calling getCurrentPlaylist see the new one.
	            				setCurrentPlaylist(pl);
	            				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	            				sendBroadcast(broadcastIntent);
	            			}			
	            		} else {
	            				//no playlist could be loaded
	            				Intent broadcastIntent = new Intent();
	            				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The status name tells receivers why nothing was loaded, for
	            				// example NOT_FOUND or STALE, or LOADING if the loader failed
	            				// without throwing.
	            				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	            				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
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
    		} else if ("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// With no current playlist the branch at the end reports ERROR_EXPANDING with a
    			// null id.
    			Playlist pl = currentPlaylist;
    			String shellId = null;
    			if (pl != null) {
    				shellId = pl.id;
    				// All four ids must name string-array resources, because 0 is not a valid id
    				// for getStringArray.
    				int filesResId = intent.getIntExtra(
    						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra(
    						"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra(
    						"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra(
    						"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename = 
    						intent.getStringExtra(
    								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
    				boolean save = false;
    				// A null filename passes this check, and savePlaylist then rejects it with
    				// ERROR_SAVING.
    				if (!"".equals(filename)) {
	    				save = intent.getBooleanExtra(
	    						"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				}
    				Playlist plExp = null;
    				// A cancel that arrived before expansion reports CANCELLED_EXPANDING with the
    				// playlist id and stops here.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, pl.id);
    					return;
    				}
    				else {						
	    				if (pl != null) {
	    					Resources rsrc = getResources();
		        			if (rsrc != null) {
		        				// The expander is kept in the field so that onStartCommand and
		        				// onDestroy can cancel it while expand runs; the lines after copy
		        				// the shared attributes of the source playlist.
		        				expander = new PlaylistExpander(pl.id, pl.name);
		        				if (expander != null) {			        					
		        					String[] files = rsrc.getStringArray(filesResId);
				        			String[] titles = rsrc.getStringArray(titlesResId);
				        			String[] descriptions = rsrc.getStringArray(descriptionsResId);
				        			String[] trackTypes = rsrc.getStringArray(trackTypesResId);
				        			expander.basePath = pl.basePath;
				        			expander.format = pl.format;
				        			expander.genre = pl.genre;
				        			expander.artist = pl.artist;
				        			plExp = expander.expand(files, titles, descriptions, trackTypes).build();		        					
		        				}
		        				else {
		        					plExp = null;
		        				}
		        			}
	    				}   
    				}
        			// Cancellation is checked before the result, so a playlist built after a
        			// cancel is dropped.
        			if (expander != null && expander.isCancelled()) {
        				//if expansion has been cancelled
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, pl.id);
        			}
        			else if (plExp != null) {
	    				//if the expansion has been successful
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if (plExp != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(
		    						"com.ralronex.narodnamuzika.Radio192133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the current one, and saving follows
		    				// the broadcast, so receivers get EXPANDED before SAVED.
		    				setCurrentPlaylist(plExp);
		    				broadcastIntent.putExtra(
		    						"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", plExp.id);
		    				sendBroadcast(broadcastIntent);
		    			}
	    				if (save) {
	    					savePlaylist(plExp, filename);
	    				}
	    			}
        			else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, shellId);
        			}	            			
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, shellId);	  
    			}
    		} else if ("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever the current playlist is; a null playlist or filename ends in
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));	
    		} else if ("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.action.CANCEL".equals(action)) {
    			//cancelling is handled in onStartCommand
    		}
    	}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough, and returns null
	 * otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist pl = null;
    	storage = new PlaylistLoader();
        if(storage != null) {
        	try {
				// The time is taken before load so that time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();    	
				storage.load(this, filename);
				// A cancelled or failed load returns null without setting a new status.
				boolean stale = storage.isCancelled() || storage.hasFailed();
				if (!stale) { 
					long age = now - storage.timestamp;
					// A maxAgeMillis of zero or less turns the check off, and a negative age from
					// a future timestamp counts as stale; with a one-day limit of 86,400,000 ms, a
					// file saved 25 hours ago has an age of 90,000,000 and is STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
          			else {
						pl = storage.getPlaylist(this);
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
		return pl;
			
    }
	
    static PlaylistStatus readStatus(ContextWrapper packageBearer) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Reads the same preferences file that setStatus writes, and returns UNKNOWN when no
    	// status has been stored.
    	SharedPreferences sp = packageBearer.getSharedPreferences("com.ralronex.narodnamuzika.Radio192133.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));   		
    	}
    	return status;
    }
    
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    /**
     * Success broadcasts PLAYLIST_SAVED and returns early, while invalid arguments or an
     * IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		// The saving loader replaces storage, and onDestroy leaves it running because the
    		// status is SAVING.
    		storage = new PlaylistLoader(pl);
            if(storage == null) {
            	return;
            }			
            try {
        		storage.save(this, filename);				
        		setStatus(PlaylistStatus.SAVED);
        		Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            	sendBroadcast(broadcastIntent);
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 		
    }
    
    private void setStatus(PlaylistStatus statusValue) {
    	// The field is set first because broadcastError reads it, and commit writes synchronously,
    	// so the stored status is in place before the broadcast that follows.
    	status = statusValue;    	
    	SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192133.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
	    	SharedPreferences.Editor editor = sp.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", statusValue.name());
	    		editor.commit();
	    	}
    	}    	    	
    }
    
    /**
     * A single ERROR action covers load, expand and save; the STATUS extra tells the cases apart,
     * with a filename added for load and save and a playlist id added for expand.
     */
    private void broadcastError(String filename, String id) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (id != null) { 
    		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
    	}
    	sendBroadcast(broadcastIntent);	
    }
    
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL can reach a load or
    	// expand that is still running on the worker thread.
    	if (intent != null) {
	    	if ("com.ralronex.narodnamuzika.Radio192133.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	    		cancelled = true;
	    		if (storage != null) {
	    			storage.state = LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		stopSelf();
	    	}    	
    	}	
    	// The CANCEL intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * These helpers depend on the persisted status only, so a status such as EXPANDING stays set
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper packageBearer) {
    	boolean expanding = false;
    	PlaylistStatus status = readStatus(packageBearer);
    	if (status == PlaylistStatus.EXPANDING) {
    		expanding = true;
    	}
    	return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper packageBearer) {
    	boolean loadingOrExpanding = false;
    	PlaylistStatus status = readStatus(packageBearer);
    	if (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING) {
    		loadingOrExpanding = true;
    	}
    	return loadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper packageBearer) {
    	boolean savingOrExpanding = false;
    	PlaylistStatus status = readStatus(packageBearer);
    	if (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING) {
    		savingOrExpanding = true;
    	}
    	return savingOrExpanding;
    }
}
