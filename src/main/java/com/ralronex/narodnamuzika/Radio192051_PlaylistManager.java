package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading
 * requests and saving them to persistent storage, or expanding the playlist
 * with data taken from resources. Each Intent
 * indicate what action to perform, which is described in the constants
 * defined in this class. The results of the operation can be observed through
 * broadcasted Intents. Callers can also observe
 * the status of the operation by calling readStatus(ContextWrapper).
 * <p>
 * <b><u>Responses to Intents sent to this service</u></b>
 * <p>
 * ACTION_LOAD
 * <ul>
 * <li>PLAYLIST_LOADED broadcast Intent indicates loading and parsing of the
 * playlist from persistent storage completed succesfully.
 * <li>PLAYLIST_NOT_LOADED broadcast Intent indicates that the playlist was
 * not loaded, either because it wasn't found, or because it was stale
 * (i.e. too old).
 * <li>ERROR broadcast Intent indicates an error loading the playlist.
 * </ul>
 * ACTION_EXPAND
 * <ul>
 * <li>PLAYLIST_EXPANDED broadcast Intent indicates playlist expansion
 * completed succesfully.
 * <li>ERROR broadcast Intent indicates an error expanding the playlist.
 * </ul>
 * ACTION_SAVE
 * <ul>
 * <li>PLAYLIST_SAVED broadcast Intent indicates the playlist was succesfully
 * saved to persistent storage under the file name indicated in the
 * FILENAME extra.
 * <li>ERROR broadcast Intent indicates an error saving the playlist.
 * </ul>
 * ACTION_CANCEL
 * <ul>
 * <li>ERROR broadcast Intent with a CANCELLED_LOADING or CANCELLED_EXPANDING
 * status indicates the operation was cancelled.
 * </ul>
 * @see Playlist
 * @see Playlist.PlaylistLoader
 */
public class Radio192051_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save, so onStartCommand and onDestroy cancel only the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrored to shared preferences by setStatus, so other components read it through readStatus
     * rather than this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it is never cleared, so later expand requests on this instance are all reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance; ACTION_EXPAND and ACTION_SAVE act on whatever
     * a previous load or expand left here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable or cancelled; the outcome is
     * recorded in status, and callers read the cancelled state from storage.
     */
    private Playlist loadPlaylist(String fs, long maxAgeInMillis) {
    	storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;
        Playlist playlist = null;
        try {
        	// Taken before loading so that the time spent reading the file does not count toward
        	// the playlist's age.
        	long dateLoadingAttempt = System.currentTimeMillis();
			storage.load(this, fs);
        	if(!storage.isCancelled() && !storage.hasFailed()) {
        		// For example, saved 23 hours ago with the default one-day limit gives FRESH; 25
        		// hours ago gives STALE.
        		long age = dateLoadingAttempt - storage.timestamp;
        		// A non-positive limit disables the age check; a negative age, as when savedAt
        		// lies in the future, is treated as stale.
        		if(maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
        			playlist = storage.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		}
        		else
        			setStatus(PlaylistStatus.STALE);
        	}
		} catch (FileNotFoundException e) {
			// A missing file is an expected outcome and is reported through PLAYLIST_NOT_LOADED,
			// not ERROR.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Creates the service, naming its worker thread.
     */
    public Radio192051_PlaylistManager() {
        super("Radio192051_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish so that the file on disk is not left half written.
    	if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    /**
     * Handles load, expand and save requests. This method is invoked on the 
     * worker thread with a request to process.
     * @param intent    The value passed to 
     *                  {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, a one-day limit applies; pass zero or less to accept any age.
            	long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
            	// A null or empty file name is rejected before any storage access and reported as
            	// ERROR_LOADING.
            	if(fileName != null && !"".equals(fileName)) {
            		Playlist p = loadPlaylist(fileName, maxAgeInMillis);
	            	// Cancellation is checked before the result, so a playlist that was fully read
	            	// is still discarded once cancel has arrived.
	            	if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	            	}
	            	else if (p != null) {
	            		// PLAYLIST_LOADED
	                    if (p != null) {
	                        Intent i = new Intent();
	                        i.setAction(PLAYLIST_LOADED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Published before the broadcast so that receivers can read it through
	                        // getCurrentPlaylist at once.
	                        currentPlaylist = p;
	                        i.putExtra(EXTRA_FILENAME, fileName);
	                        sendBroadcast(i);
	                    }
	                }
	            	else {
	            		// PLAYLIST_NOT_LOADED
	                    Intent i = new Intent();
	                    i.setAction(PLAYLIST_NOT_LOADED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status tells receivers whether the file was NOT_FOUND, STALE or
	                    // ERROR_LOADING.
	                    i.putExtra(EXTRA_STATUS, status.name());
	                    i.putExtra(EXTRA_FILENAME, fileName);
	                    sendBroadcast(i);
	                }
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// This local shadows the static field; the later assignment therefore names the
            	// class explicitly.
            	Playlist currentPlaylist = Radio192051_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                	String playlistId = currentPlaylist.id;
	            	// A missing resource id stays 0, which getStringArray rejects with
	            	// Resources.NotFoundException, and that is not caught here.
	            	int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A null file name passes this test; savePlaylist then rejects it with
	                // ERROR_SAVING.
	                boolean savePlaylist = !"".equals(fileName) &&
	                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                String[] fileNames = null, titles = null, descriptions = null, types = null;
	                Playlist p = null;
	                if(cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylist.id);
	                	return;
	                }
	            	else if(currentPlaylist != null) {
		                Resources resources = getResources();
		                if(resources != null) {
		                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                	if(expander != null) {
				                fileNames = resources.getStringArray(fileNamesResId);
		                		titles = resources.getStringArray(titlesResId);
		                		descriptions = resources.getStringArray(descriptionsResId);
		                		types = resources.getStringArray(trackTypesResId);
		                		// Copies the metadata of the current playlist so that the expanded
		                		// playlist keeps it.
		                		expander.basePath = currentPlaylist.basePath;
		                		expander.format = currentPlaylist.format;
		                		expander.genre = currentPlaylist.genre;
		                		expander.artist = currentPlaylist.artist;
				                p = expander.expand(fileNames, titles, descriptions, types).build();
		                	}
		                }
	            	}
	            	if(expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
	            	else if (p != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// PLAYLIST_EXPANDED
	                    if (p != null) {
	                        Intent i = new Intent();
	                        i.setAction(PLAYLIST_EXPANDED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Published before the broadcast and before any save, so that
	                        // receivers see the expanded playlist.
	                        Radio192051_PlaylistManager.currentPlaylist = p;
	                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                        sendBroadcast(i);
	                    }
	                    // Runs after PLAYLIST_EXPANDED, so a PLAYLIST_SAVED or ERROR broadcast
	                    // follows it.
	                    if(savePlaylist) {
	                    	savePlaylist(p, fileName);
	                    }
	                }
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
                }
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// If you already have a currentPlaylist, this action is used
            	// to update persistent storage with it, e.g. when
            	// saving the playlist after having expanded it.
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// When no playlist has been loaded or expanded yet, this reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, fileName);
            } 
            else if(ACTION_CANCEL.equals(action)) {
            	// this is dealt with in onStartCommand to make it immediate.
            	// If the intent is queued because other intents are pending, the
            	// cancel will be moot.
            }
		} 
    }

    private void savePlaylist(Playlist p, String fileName) {
    	// A null playlist or a missing file name fails at once, without touching storage.
    	if(p == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any loader left from loading, so a later cancel targets this save.
    		storage = new Playlist.PlaylistLoader(p);
    		if(storage != null) {
    			try {
    				storage.save(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
    				Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(fileName, null);
				}
    		}
    	}
    }
    
    /**
     * Stores the status with commit, not apply, so readStatus in another component sees it as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_FILE, ContextWrapper.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
	            editor.commit();
	        }
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
    	// ERROR
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failed or cancelled operation apart by this status name.
        i.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
        	i.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		// Handled here on the main thread because onHandleIntent runs queued intents one at a
    		// time on the worker thread, and a cancel would otherwise wait behind the operation it
    		// targets.
    		if(ACTION_CANCEL.equals(action)) {
    			// Cancellation needs to be executed immediately (unlike other
                // actions which can be queued up) but cannot clear the queue, 
                // except for the current action. 
    			cancelled = true;
    			// Marks only the loader currently in use; intents still queued will run later.
    			if(storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if(expander != null) expander.cancel();
    			stopSelf();
    		}
        }
    	// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Reads the persisted status, so the answer is valid even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = Radio192051_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = Radio192051_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = Radio192051_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = c.getSharedPreferences(PLAYLIST_MANAGER_FILE, ContextWrapper.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * A preference that stores the status of the Playlist manager
     */
    final static String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    /**
     * A preference file to store the status of the Playlist manager
     */
    final static String PLAYLIST_MANAGER_FILE = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager";
    /**
     * An action to load a playlist from persistent storage. An extra of 
     * this action's Intent, EXTRA_FILENAME, must be present and give the
     * name of the file where the playlist is saved. A second 
     * extra determines the time after which the playlist is deemed to be stale;
     * for this use EXTRA_MAX_AGE_MILLISECS.
     * 
     * @see Radio192051_PlaylistManager#EXTRA_FILENAME
     * @see Radio192051_PlaylistManager#EXTRA_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.LOAD";
    /**
     * An action to cancel a pending loading or expanding operation. This
     * action has no extras.
     */
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.CANCEL";
    /**
     * An action to save a playlist to persistent storage. This works by
     * invoking the PlaylistLoader for the current 
     * playlist (Radio192051_PlaylistManager.getCurrentPlaylist()) and saving
     * it to the file specified in EXTRA_FILENAME. 
     * @see Radio192051_PlaylistManager#getCurrentPlaylist()
     * @see Radio192051_PlaylistManager#EXTRA_FILENAME
     */
    private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.SAVE";
    /**
     * An action to expand the current playlist with data taken from 
     * string array resources.
     */
    private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.action.EXPAND";
    
    /**
     * An extra that specifies the name of a file containing playlist data.
     */
    static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * An extra that contains the name of the manager's status when the
     * broadcast was sent.
     */
    static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    /**
     * An extra that specifies a resource id that contains a string array of
     * file names for the current playlist 
     * (Radio192051_PlaylistManager.getCurrentPlaylist()).
     */
    static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An extra that specifies a resource id that contains a string array of
     * titles for the current playlist
     * (Radio192051_PlaylistManager.getCurrentPlaylist()).
     */
    static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An extra that specifies a resource id that contains a string array of
     * descriptions for the current playlist
     * (Radio192051_PlaylistManager.getCurrentPlaylist()).
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An extra that specifies a resource id that contains a string array of
     * track types for the current playlist
     * (Radio192051_PlaylistManager.getCurrentPlaylist()).
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An extra that specifies whether data expansion should automatically be
     * followed by a save of the playlist, overriding the old playlist, if
     * it exists.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * An extra that specifies the age (date.now() - date.savedAt) above 
     * which a playlist in persistent storage must be deemed stale.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default value for the max age of a playlist
     */
    static final long DEFAULT_MAX_AGE_IN_MILLISECS = 60 * 60 * 24 * 1000;
    /**
     * An extra that specifies the unique id of a playlist.
     */
    final static String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A broadcasted intent indicating that a playlist was succesfully loaded
     * into memory from persistent storage. It contains the filename in the
     * FILENAME extra.
     */
    final static String PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * A broadcasted intent indicating that a playlist was not loaded into
     * memory. It contains the status in the STATUS extra and the filename
     * in the FILENAME extra.
     */
    final static String PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A broadcasted intent indicating that a playlist was succesfully expanded.
     * It contains the playlist id in the PLAYLIST_ID extra. If
     * SAVE_AFTER_EXPANDING was set, it is followed by a save to persistent
     * storage, which generates the PLAYLIST_SAVED broadcasted intent.
     */
    final static String PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A broadcasted intent indicating that a playlist was succesfully saved 
     * to persistent storage. It contains the filename in the FILENAME extra.
     */
    final static String PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * A broadcasted intent indicating that an error happened while processing
     * the operation requested in the originating Intent. It contains the 
     * status of the operation in the STATUS extra.
     */
    final static String ERROR = "com.ralronex.narodnamuzika.Radio192051.PlaylistManager.broadcast.ERROR";
}
