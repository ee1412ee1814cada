/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught earlier, on the main thread in onStartCommand, where it sets volatile
 * flags that the worker, the loader and the expander check. A loaded or expanded playlist is kept
 * in the static currentPlaylist, and later expand and save requests read it, so a load or
 * setCurrentPlaylist call has to come first. Each step records a PlaylistStatus in both the status
 * field and shared preferences. Outcomes go out as broadcasts carrying the filename, the playlist
 * id or the status name.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread.
 * Results and errors are reported through broadcasts in the default category, and the
 * last status is kept in shared preferences so it can be read with {@link #readStatus}.
 */
public class Radio192145_PlaylistManager extends IntentService {
	public static final String ACTION_BASE = "com.ralronex.narodnamuzika.Radio192145.PlaylistManager.action.";
	public static final String BROADCAST_BASE = "com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.";
	
	public static final String EXTRA_BASE = "com.ralronex.narodnamuzika.PlaylistManager.extra.";
	/**
	 * Name of the private shared-preferences file that holds the last status under the key STATUS,
	 * written by setStatus and read by readStatus.
	 */
	public static final String PREFERENCES  = "com.ralronex.narodnamuzika.Radio192145.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_BASE+"LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE+"EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE+"SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";	
	public static final String EXTRA_FILENAME = EXTRA_BASE+"FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE+"SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age in milliseconds; 0 or less accepts a saved playlist of any age (see
	 * loadPlaylist).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_BASE+"STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"PLAYLIST_ID";
	
	/**
	 * These are written on the worker thread and read from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so every later request handled by this instance sees the cancel; a
	 * new instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts take EXTRA_STATUS from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives one service instance: a load or expand sets it, and later
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist;

    public Radio192145_PlaylistManager() {
        super("Radio192145_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect while an earlier request is still running on the worker thread rather than
    	// waiting behind it.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {    		
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24*60*60*1000 = 86,400,000 ms, one day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            	if (filename != null && !"".equals(filename)) {
            		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	            	// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
	            	// even when a playlist was loaded.
	            	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
	            		&& (playlistExpander == null || !playlistExpander.isCancelled())) {
	    	            if (loadedPlaylist != null) {
	    	            	if (loadedPlaylist != null) {
	    	            		Intent broadcastIntent = new Intent();
	    	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            		// currentPlaylist is replaced only on success; on failure the
	    	            		// previous playlist stays.
	    	            		currentPlaylist = loadedPlaylist;
	    	            		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
	    	            		sendBroadcast(broadcastIntent);
	    	        		}
	    	        	}
	    	            else {
	            			// loadPlaylist returned null without a cancel, so status already holds
	            			// STALE, NOT_FOUND or ERROR_LOADING, and receivers tell these apart by
	            			// EXTRA_STATUS.
	            			Intent broadcastIntent = new Intent();
	        	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   	            broadcastIntent.putExtra(EXTRA_STATUS,status.name());
	        	            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
	        	            sendBroadcast(broadcastIntent);
	    	            }
	            	} // end if !cancelled...
	            	else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename,null);
	            	}
            	}
        		else {
        			// A null or empty filename is rejected before any loader is created.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
	        }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist(); 
                if (playlist != null) {
	            	// The id is taken before expanding so that error broadcasts can name the
	            	// playlist even when expansion yields nothing.
	            	String id = playlist.id;  
	            	Playlist expandedPlaylist = null;
	            	// An absent id extra reads as 0, which getStringArray cannot resolve, so
	            	// callers must pass all four resource ids.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // savePlaylist checks the filename again and reports ERROR_SAVING for a null
	                // or empty name.
	                boolean saveToo = !"".equals(filename) 
	                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A cancel that arrived before this request started stops it before any
	            	// expander is built.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null,playlist.id);
	            		return;
	            	}
	            	else {
            			Resources res = getResources();
	            		if (res != null) {
	            			// The expander is stored in the field before expand runs, so a cancel
	            			// from onStartCommand or onDestroy can reach it.
	            			playlistExpander = new Playlist.PlaylistExpander(
	            				playlist.id,
	            				playlist.name);
	            			if (playlistExpander != null) {
	            				String[] filesArray = res.getStringArray(filesResId);
	            				String[] titlesArray = res.getStringArray(titlesResId);
	            				String[] descriptionsArray = res.getStringArray(descriptionsResId);
	            				String[] typesArray = res.getStringArray(typesResId);
	            				playlistExpander.basePath = playlist.basePath;
	            				playlistExpander.format = playlist.format;
	            				playlistExpander.genre = playlist.genre;
	            				playlistExpander.artist = playlist.artist;
	            				expandedPlaylist = playlistExpander
	            					.expand(
	            						filesArray, 
	            						titlesArray, 
	            						descriptionsArray, 
	            						typesArray
        							)
    								.build();
	            			}
	            		}
	            	}
	            	// Cancellation is checked before the result, so a cancelled expansion is
	            	// reported as CANCELLED_EXPANDING even if build returned a playlist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null,id);
	            	}
	            	else if (expandedPlaylist != null) {  
	            		setStatus(PlaylistStatus.EXPANDED);            		
		            	if (expandedPlaylist != null) {
		            		Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The current playlist is replaced before the broadcast, so receivers
		            		// that call getCurrentPlaylist see the expanded one.
		            		currentPlaylist = expandedPlaylist;
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
		            		sendBroadcast(broadcastIntent);
		        		}
		            	// Saving runs after the EXPANDED broadcast on the same worker thread and
		            	// sets its own SAVING, SAVED or ERROR_SAVING status and broadcast.
		            	if (saveToo) {
		            		savePlaylist(expandedPlaylist,filename);
		            	}
		        	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,id);
	            	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,null);
                }
        	}
        	else if (ACTION_SAVE.equals(action)) {        		
        		setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever playlist is current; with none, savePlaylist reports
        		// ERROR_SAVING.
        		savePlaylist(getCurrentPlaylist(),filename);
            }
        	else if (ACTION_CANCEL.equals(action)) {
        		// NOP
        	}
        }
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other classes put a playlist in place for later EXPAND or SAVE requests without loading
     * it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the file through a new PlaylistLoader kept in the field so that a cancel can reach it,
     * and returns the playlist only when it is recent enough. On a cancel it returns null with the
     * status left at LOADING; for a stale, missing or unreadable file it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, and the caller reports that status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
	    		// The time is taken before the load, so a slow load does not add to the file's
	    		// age.
	    		long currentTime = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if (playlistLoader.isCancelled()) {
					// cancelling requested during load
				}
				else if (playlistLoader.isCancelled()) {
					// cancelled during load
				}				
				else {
					// Example: a timestamp two hours old gives an age of 7,200,000 ms, within the
					// one-day default, so the result is FRESH. A timestamp in the future gives a
					// negative age and is STALE unless maxAgeMillis is 0 or less.
					long age = currentTime - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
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
     * Writes through a new PlaylistLoader that wraps the playlist. Every path ends either in a
     * SAVED broadcast or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null) {
    			return;
    		}
			try {
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
	            sendBroadcast(broadcastIntent);
				// Returning here skips the shared failure handling below, which both invalid
				// arguments and an IOException reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(
				PREFERENCES,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =  prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; setStatus stores enum names, which valueOf
     * maps back. The value persists after the service ends.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES,Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Call this only after setStatus, because EXTRA_STATUS is read from the status field; a null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename,String id) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (id != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcastIntent);
    }
    
    @Override
	public void onDestroy() {
		// When the service ends with work pending or running, the loader and expander are told to
		// stop. A loader used for saving is left alone, so a save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
