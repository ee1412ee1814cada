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
 * An {@link IntentService} subclass for managing the playlists. It can load a saved playlist,
 * expand the current playlist and save the current playlist to storage.
 *
 */
public class Radio192147_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager";

    // Sent when the playlist was loaded
	public static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Sent when the playlist was not loaded
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Sent when the playlist was expanded
    public static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Sent when the playlist was saved
    public static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // sent when error occurs during PlaylistManager calls
    public static final String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.broadcast.ERROR";
   
    // Starts this service to load saved playlist from storage.
    private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.LOAD";
    // Starts this service to expand the current playlist.
    private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.EXPAND";
    // Starts this service to save the current playlist to storage.
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.SAVE";
    // Starts this service to cancel any other running service.
	private static final String ACTION_CANCEL= "com.ralronex.narodnamuzika.Radio192147.PlaylistManager.action.CANCEL";

	// required parameter for ACTION_LOAD and ACTION_SAVE. The file name for saving and loading playlist
    private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    // optional parameter for ACTION_LOAD. The maximum age of the XML playlist. If it is older, the status becomes STALE.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	// parameters for ACTION_EXPAND: resource ids of the string arrays and the save flag
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // EXTRA_STATUS and EXTRA_PLAYLIST_ID are sent in the broadcasted result intents
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is static so activities can read it through the static accessors. It is only replaced
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelled;
    /**
     * The status is written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
	public Radio192147_PlaylistManager() {
        super("Radio192147_PlaylistManager");
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

    /**
     * Retrieves the status of the playlist from the shared preferences.
     * 
     * @return the playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);             
        // Readers in other components use this stored copy, not the field, so the status outlives
        // this service instance.
        if (settings != null && settings.contains("STATUS")) { 
            // A stored name not matching any PlaylistStatus constant makes valueOf throw.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", 
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * @return true if saving or expanding is running 
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if loading or expanding is running 
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if expanding is running 
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a running loader, unless the current status is SAVING,
     * and cancels a running expander.
     */
    @Override
    public void onDestroy() {  
    	// While saving, the loader field holds the saver, so it is left running and a partly
    	// written file is avoided.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && 
		    	(playlistLoader.isPending() || playlistLoader.isRunning())) {
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		    
		if (playlistExpander != null && 
		        (playlistExpander.isPending() || playlistExpander.isRunning())) {
		    playlistExpander.cancel();
		} 
    	super.onDestroy();
    }

	/**
     * This method is invoked in a background thread for each call to this IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	String filename;
    	
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			    setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A
			    // value of 0 or less turns the age check off in loadPlaylist.
			    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			    if (filename != null && !"".equals(filename)) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
	                // Any cancel flag wins over a loaded result, so a playlist read while a cancel
	                // was arriving is dropped and never becomes currentPlaylist.
	                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
	               	    (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
		    	    } else if (playlist != null) {
		    	    	if (playlist != null) { 
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(broadcastIntent);
		    	    	}
		    	    } else { 
		    	    	Intent broadcastIntent = new Intent();
		    	    	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	// The receiver tells STALE, NOT_FOUND and ERROR_LOADING apart by this
		    	    	// status, which loadPlaylist has just set.
		    	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	    	sendBroadcast(broadcastIntent);
		    	    }
			    } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
                
			    Playlist current = currentPlaylist;
			    if (current != null) {
				    Playlist playlist = null;
	                
					// The id is kept here so error broadcasts can name the playlist even when
					// expanding fails.
					String playlistId = current.id;
				    // A missing extra gives 0, which is not a valid resource id, so getStringArray
				    // would throw.
				    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
				    filename = intent.getStringExtra(EXTRA_FILENAME);
				    // An empty filename turns saving off. A null filename passes this check, but
				    // savePlaylist then reports ERROR_SAVING.
				    boolean saveAfterExpanding = !"".equals(filename) && 
					        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	                	return;
			    	} else if (current != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
							// a new PlaylistExpander is created for each expansion
	                    	playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
	                    	if (playlistExpander != null) {
	                    		String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(typesResId);
	                    		playlistExpander.basePath = current.basePath;
	                    		playlistExpander.format = current.format;
	                    		playlistExpander.genre = current.genre;
	                    		playlistExpander.artist = current.artist;
			                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                    	}
	                    }
				    } 
				    
				    // An expander left from an earlier run can make this true even when this run
				    // never started one.
				    if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
				    } else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
				    	if (playlist != null) { 
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        sendBroadcast(broadcastIntent);
				    	}
			            if (saveAfterExpanding) {
			            	// The expanded playlist is already published before saving. A failed
			            	// save sends ERROR but keeps the new playlist.
			            	savePlaylist(playlist, filename);
			            } 
				    } else { 
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
				    }
			    } else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Saves whatever playlist is current when this intent runs, not when it was
			    // queued.
			    savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
    }
   
    /**
     * Handles cancel requests right away, before queued intents are processed,
     * by cancelling the running loader and expander and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is set on the main thread before queued intents reach onHandleIntent.
				// It is never reset, so every later intent in this instance sees it.
				cancelled = true;
			    if (playlistLoader != null) {
			    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    } 
			    if (playlistExpander != null) {
			    	playlistExpander.cancel();
			    } 
			    // stopSelf only ends the service once the running onHandleIntent returns. The
			    // cancel flags make that return come early.
			    stopSelf();
			}
        }
        // The cancel intent is still queued. onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads the Playlist with a given filename if it is not older than the given maximum age.
     *
     * @param filename The XML file to load the playlist from
     * @param maxAgeMillisecs The maximum age allowed for the playlist. If the age is
     * greater the status becomes STALE and nothing is loaded. Values of 0 or less mean no limit.
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
				long systemTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename); 
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long filetime = playlistLoader.timestamp;
					long age = systemTimeMillisecs - filetime;
					// A negative age means the file time is later than the clock. That also counts
					// as stale, so a file with a future timestamp is never loaded while a limit is
					// set.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
				        setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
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
        return result;
    }
 
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     * 
     * @param playlist The playlist to save
     * @param filename The file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
         if (playlist != null && filename != null  && !"".equals(filename)) {
             setStatus(PlaylistStatus.SAVING);
             
             // This reuses the loader field, so the cancel paths in onDestroy and onStartCommand
             // can reach the saver too.
             playlistLoader = new Playlist.PlaylistLoader(playlist);
             if (playlistLoader == null) {
            	 return;
             }
	         try {
				playlistLoader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction(ACTION_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(intent);
		        return;
	         } catch (IOException e) {
				e.printStackTrace();
			 }
         }    
         // This is reached for a null playlist, a null or empty filename, or an IOException.
         setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
    }

    /**
     * Stores the status in the playlist status field and in the shared preferences
     *
     * @param newStatus The new playlist status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);             
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();                
            if (editor != null) {
            	editor.putString("STATUS", newStatus.name());
                // commit is synchronous, so the status is on disk before the following broadcast
                // goes out.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts ACTION_ERROR with the current status and supplied parameters
     *
     * @param filename The file name to add, or null
     * @param playlistId The playlist id to add, or null
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// status is the value just set, since every caller sets it first.
    	intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    	return; 
    }

}
