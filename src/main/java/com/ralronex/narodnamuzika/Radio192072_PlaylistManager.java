/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts whose actions start with the broadcast
 * prefix. Every state change goes through updateStatus, which keeps it in a field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus helpers.
 * The loaded or expanded playlist is kept in a static field that the expand and save actions read,
 * so they depend on an earlier successful load or expand. Cancel intents are handled in
 * onStartCommand on the main thread, setting flags that the running job checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192072_PlaylistManager extends IntentService {
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread, and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile; it holds only the most recent load or save.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Shared across service instances in the process; LOAD and EXPAND replace it on success,
	 * EXPAND and SAVE read it, and other components use the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent and never reset by this instance, so any later LOAD it handles
	 * ends as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to updateStatus; error and not-loaded broadcasts send
	 * its name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Actions handled in onHandleIntent; CANCEL, below, is acted on in onStartCommand instead.
	 */
	static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.LOAD";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.SAVE";
	
	/**
	 * Every result broadcast action begins with this prefix and is sent with CATEGORY_DEFAULT.
	 */
	static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager.broadcast.";
	
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED"; 
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
	
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager.action.CANCEL";
	
	static final String PLAYLIST_MANAGER_PREFIX = "com.ralronex.narodnamuzika.PlaylistManager.";
	
	// Input Parameters
	static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// FileLoadParams
	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_PREFIX + "extra.FILENAME";
	/**
	 * Read as a long in milliseconds; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = PLAYLIST_MANAGER_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// PlaylistExpanderParams
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PREFIX + "extra.TRACK_TYPES_RES_ID";
  	
	/**
	 * Sent with the expanded broadcast and with expand errors when a current playlist exists.
	 */
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PREFIX + "extra.PLAYLIST_ID";
	
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_PREFIX + "extra.STATUS";
	
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192072.PlaylistManager";
	private static final String PREFS_VALUE_STATUS = "STATUS";
	
	/**
	 * Returns UNKNOWN until a status has been written; otherwise it maps the stored name back
	 * through valueOf, so the stored string must exactly match a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFS_VALUE_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREFS_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} 
	
	/**
	 * Each helper reads the persisted status afresh, so the answer reflects the last committed
	 * updateStatus rather than any in-memory field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio192072_PlaylistManager() {
		super("Radio192072_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a save in progress
		// is left to finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Writes the field first, then persists the name with commit, which writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if(spEditor != null) {
				spEditor.putString(PREFS_VALUE_STATUS, newStatus.name());
				spEditor.commit();
			}
		}
	}
	
	/**
	 * Ends in SAVED plus a SAVED broadcast carrying the filename only when save returns without
	 * IOException; a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
	    	// A fresh loader per save replaces any earlier one in playlistStore, so onDestroy and
	    	// CANCEL act on this save.
	    	playlistStore = new PlaylistLoader(playlist);
	    	if (playlistStore != null) {
	    		try {
					playlistStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	} 
    	if (!saved) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null); 
    	}		
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its timestamp
	 * lies within maxAge; otherwise null, with the reason left in status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A cancelled or failed load leaves status unchanged, so it stays at the
	 * caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the age is measured against the time of the request rather
				// than after the read.
				long checkTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
    			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
    				// With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms
    				// before checkTime is too old and gives STALE and null; a timestamp later than
    				// checkTime gives a negative age and also STALE.
    				long age = checkTime - playlistStore.timestamp; 
    				    				
    				// 1-day expiration unless otherwise specified:
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}					
				}				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	/**
	 * Always sends the current status name; filename and playlist id are added only when non-null,
	 * so receivers must accept either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);			
		}
		if (playlistId  != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);				
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            	Playlist playlist = null;
            	// Persisted before the filename check, so even a rejected request passes through
            	// LOADING before ERROR_LOADING.
            	updateStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);            	
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long.
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);  // 24 hours default            	
            	if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	playlist = loadPlaylist(filename, maxAge);
            	
            	// Any of three signals counts as cancellation: this instance's flag, the loader's
            	// state, or an expander left over from an earlier EXPAND on this instance. Status
            	// then becomes CANCELLED_LOADING even if a playlist was read, and currentPlaylist
            	// keeps its old value.
            	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {  // Success
            		if (playlist != null) {
                		if (playlist != null) {                    			
                			Intent intentPlaylistLoaded = new Intent();
                			intentPlaylistLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                			intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                			// Assigned before sendBroadcast, so a receiver calling
                			// getCurrentPlaylist sees the new playlist.
                			currentPlaylist = playlist;                			
                			intentPlaylistLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);                			
                			sendBroadcast(intentPlaylistLoaded);
                		}           		
            		} else {
            			// Reached when nothing was cancelled but no playlist came back; the status
            			// extra carries the reason, for example STALE for an expired file.
            			Intent intentPlaylistNotLoaded = new Intent();
            			intentPlaylistNotLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            			intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);                			
            			intentPlaylistNotLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
            			intentPlaylistNotLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);                			
            			sendBroadcast(intentPlaylistNotLoaded);
            		}            		
            	}                
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlistExpanded = null;
            	String playlistId = null;
            	
            	// EXPAND works only on currentPlaylist; with none set, it ends in ERROR_EXPANDING
            	// and an error broadcast with neither filename nor id.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		playlistId = playlist.id;
          		
	                // All four resource ids default to 0, which getStringArray rejects with
	                // Resources.NotFoundException, so callers must supply each one.
	                int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);	   			
	                int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);	                
	                int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);	                
	                int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);	                
	                
	                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Only the empty string is ruled out here; a missing (null) filename still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);   
            		
            		if (cancelled) {
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError((String)null, playlist.id);
            			return;
            		} else {
                		if (playlist != null) {
                			Resources resources = getResources();
                			if (resources != null) {
                	        	// A new expander replaces any earlier one, so CANCEL and onDestroy
                	        	// reach this expansion.
                	        	playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                	        	if (playlistExpander != null) {
		   	        				String[] files = resources.getStringArray(filesResId);
		                            String[] titles = resources.getStringArray(titlesResId);
		                            String[] descriptions = resources.getStringArray(descriptionsResId);
		                            String[] trackTypes = resources.getStringArray(trackTypesResId);                    
		
		                            // Metadata is carried over so the expanded playlist keeps the
		                            // loaded playlist's base path, format, genre and artist.
		                            playlistExpander.basePath = playlist.basePath;
		                            playlistExpander.format = playlist.format;
		                            playlistExpander.genre = playlist.genre;
		                            playlistExpander.artist = playlist.artist;
	                            				
		                            // expand runs synchronously on the worker thread; a CANCEL
		                            // arriving meanwhile calls cancel on this expander from the
		                            // main thread, which the check below then sees.
		                            playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();             
                	        	} 
                			} 
                		}
            		}
            		
            		// Only the expander's state is checked here; the instance flag was already
            		// tested before expanding.
            		if (playlistExpander != null && playlistExpander.isCancelled()) { // user cancelled
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError((String)null, playlistId);            			
            		} else {   // not cancelled
                		if (playlistExpanded != null) {
                			updateStatus(PlaylistStatus.EXPANDED);
                    		if (playlistExpanded != null) {                    			
                    			Intent intentPlaylistLoaded = new Intent();
                    			intentPlaylistLoaded.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                    			intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    			// Replaced before the broadcast so receivers read the expanded
                    			// playlist; this broadcast carries the id, not a filename.
                    			currentPlaylist = playlistExpanded;                			
                    			intentPlaylistLoaded.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    			sendBroadcast(intentPlaylistLoaded);
                    		}
                			
                			// Saving follows the EXPANDED broadcast, so status moves EXPANDED,
                			// then SAVING, then SAVED or ERROR_SAVING, each with its own
                			// broadcast.
                			if (saveAfterExpanding) {
                    			savePlaylist(playlistExpanded, filename);
                			}
                		} else {
                			updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError((String)null, playlistId);
                		}
            		}       		
            	} else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String)null, (String)null);
            	}
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) { 
            	// Set here as well as inside savePlaylist, so a missing playlist or filename still
            	// goes from SAVING to ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);            	
            	savePlaylist(currentPlaylist, filename);
            	
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {   
            	// stopSelf called from onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
        	if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (playlistStore != null) {
        			playlistStore.state = LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}            	
        		stopSelf();
        	}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
