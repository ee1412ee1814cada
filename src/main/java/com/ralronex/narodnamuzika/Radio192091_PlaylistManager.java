/*
 * Runs load, expand and save requests for playlists on an IntentService worker thread and reports
 * each outcome by broadcast. onHandleIntent picks a branch from the intent action. A load reads a
 * stored playlist through a Playlist.PlaylistLoader and keeps it only if it is within the
 * requested maximum age. An expand rebuilds the current playlist from four string-array resources
 * through a Playlist.PlaylistExpander and may then save it, and a save writes the current
 * playlist. The result lives in a static field, each setStatus call is committed to
 * SharedPreferences for the static status helpers, and a cancel is acted on in onStartCommand.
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
import java.util.Date;

public class Radio192091_PlaylistManager extends IntentService {
	
	// public constants	
	
	// extras	
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * A long value; 0 or less turns the age check off, and when the extra is absent onHandleIntent
	 * uses one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean, false by default; it only has effect when the FILENAME extra of the same expand
	 * intent is not the empty string, and that extra then names where the expanded playlist is
	 * saved.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// actions
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.action.SAVE";

	// broadcast
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR_BROADCAST = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.ERROR";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without being cancelled but yields no playlist; it carries the STATUS
	 * and FILENAME extras.
	 */
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// shared preferences
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.ralronex.narodnamuzika.Radio192091.PlaylistManager";
	/**
	 * Key under which setStatus stores PlaylistStatus.name() of the last status; getStatus parses
	 * it back with valueOf.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREF_STATUS = "STATUS";
		 				
	// private fields
	private volatile boolean cancelled;	
	/**
	 * This field, store and cancelled are volatile because onStartCommand and onDestroy read or
	 * change them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy cancel it by writing its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader store;	
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast report it,
	 * and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Static, so it outlives a service instance and is shared with callers in the same process; a
	 * successful load or expand replaces it, while expand and save read it. It is not persisted.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an IntentService.
	 */	
	public Radio192091_PlaylistManager() {
		// The name labels the worker thread that IntentService creates; intents are handled on it
		// one at a time, so loads, expands and saves of one instance never overlap.
		super("Radio192091_PlaylistManager");
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** 
	 * Loads a Playlist with the specified id.
	 * @param playlistId the PlaylistID to load
	 * @param maxAgeMillisecs the maximum accepted age of the stored playlist, or 0 or less for no limit
	 * @return the in-memory object representation of the Playlist or null if it could not be loaded or is too old
	 */ 
	private Playlist loadPlaylist (String playlistId, long maxAgeMillisecs) {
			Playlist playlist = null;
			
			// Kept in the field rather than a local so that onStartCommand can cancel this load
			// while store.load is still running on the worker thread.
			store = new Playlist.PlaylistLoader();
			if (store != null) {																
				Date now;
				try {
					// The clock is read before loading, so age is measured from the start of the
					// load; with store.timestamp 1,000 ms before that and the default one-day
					// limit, age is 1,000 and the playlist is accepted.
					now = new Date();										
					store.load(this, playlistId);
					// A cancelled or failed load builds no playlist and sets no status here, so
					// null is returned and the status keeps the value the caller set.
					if (!(store.isCancelled()) 
							&& !(store.hasFailed())
							) {								
							long timestamp = now.getTime();																												
							long age = timestamp - store.timestamp;  
							// A negative age, from a stored timestamp later than now, counts as
							// stale unless the limit is 0 or less.
							if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
								playlist = store.getPlaylist(this);									
								setStatus(PlaylistStatus.FRESH);
							} else {
								setStatus(PlaylistStatus.STALE);														
							}
					}
				} catch (FileNotFoundException ex) {						
						// Caught before IOException because it is a subclass of it; a missing file
						// gets its own status and null is returned.
						setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}	
		
		return playlist;
	}

	/**
	 * @return the status
	 */	
	static PlaylistStatus getStatus(ContextWrapper caller) {
		// Reads the persisted value rather than the status field, so it works from any component
		// without a service instance; UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = caller.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PLAYLIST_MANAGER_SHARED_PREF_STATUS))) {
			String state = settings.getString(PLAYLIST_MANAGER_SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());			
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(state);			
		}
		
		return result;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio192091_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified Playlist
	 * @param playlist the playlist to save
	 * @param playlistId the PlaylistId under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, final String playlistId) {																	
		// A null playlist, a null id or an empty id skips straight to the ERROR_SAVING status and
		// error broadcast below.
		if ((playlist != null) 
			 && (playlistId != null) 
			 && (!("".equals(playlistId))
				 )
			){																					
								
				setStatus(PlaylistStatus.SAVING);
				
				// The loader is built around the playlist to write and replaces store; onDestroy
				// leaves it alone while the status is SAVING.
				store = new Playlist.PlaylistLoader(playlist);
				if (store != null) {																																					
						try {
							store.save(this, playlistId);
							setStatus(PlaylistStatus.SAVED);
							// Broadcast intent to notify all interested parties that the playlist has been saved	
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistId);
							sendBroadcast(broadcastIntent);
							// Returning keeps the success path from falling through to
							// ERROR_SAVING and the error broadcast; an IOException lands there
							// instead.
							return;
						} catch (IOException ioe) {
							ioe.printStackTrace();							
						}											
				}
		}
		
		// Fall back to error saving state if playlist couldn't be saved
		setStatus(PlaylistStatus.ERROR_SAVING);				
		
		// Broadcast intent to notify all interested parties that the playlist has not been saved											
		broadcastError(playlistId, null);			
	}

	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first for this instance's broadcasts, then commit writes
		// synchronously so a getStatus call from another component sees the new value at once.
		this.status = status;
		// Persist
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) { 
				editor.putString(PLAYLIST_MANAGER_SHARED_PREF_STATUS, status.name());			
				editor.commit();
			}
		}
	}	

	/**
	 * Broadcasts the current status as an error.
	 * @param playlistId the file name of the playlist, or null
	 * @param expandedPlaylistId the id of the playlist being expanded, or null
	 */
	private void broadcastError(final String playlistId, final String expandedPlaylistId) {		
		Intent broadcastIntent;
		broadcastIntent = new Intent();				
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra holds the status field at send time, so callers set the specific
		// failure, such as ERROR_SAVING or CANCELLED_EXPANDING, before calling this.
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		// Specify file name if provided
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistId);
		}
		// Specify playlist id if provided
		if (expandedPlaylistId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * These helpers read the persisted status, so they report the last committed value even when
	 * no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return (getStatus(caller) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));	
	}
	
	@Override 
	public void onCreate() {
	    super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish its write; a pending or running load is cancelled by
		// setting the loader state directly.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if ((store.isPending()) || (store.isRunning())) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}		
		}
					
		// The expander is cancelled through its own cancel method instead.
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {			
						expander.cancel();
			}			
		}		
		
	    super.onDestroy();
	}

	/**
	 * Handles load, expand and save actions asynchronously
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	    	final String action = intent.getAction();
	        // Only one branch runs per intent; an unknown action does nothing and leaves the
	        // status as it was.
	        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
	        	   	    	
	        	// Committed before any checks so isLoadingOrExpanding is true for the whole load,
	        	// the empty-id error path included.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String playlistId = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
	        	final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	        		        	
	        	  		
	        	if ((playlistId != null) && !("".equals(playlistId))) {
	        		final Playlist playlist = loadPlaylist(playlistId, maxAgeMillisecs);
	        		// The cancelled flag may have been set by onStartCommand while loadPlaylist
	        		// ran; an expander cancelled during an earlier expand in this instance also
	        		// counts here.
	        		if (cancelled 
	        			||
	        			((store != null) && (store.isCancelled()))
	        			||
	        			((expander != null) && (expander.isCancelled()))	
	        			){
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast intent to notify all interested parties that the playlist has not been loaded																				
						broadcastError(playlistId, null);			        			        			
	        		} else {
		        		if (playlist != null) {		        				        			        			
	       					// Re-broadcast the result in case of success 
	       					if (playlist != null) { 	       					
	    						Intent broadcastIntent = new Intent();	    									    	      	
	    						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
	    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						// The current playlist changes only on success, so a missing,
	    						// stale or unreadable playlist keeps the previous one.
	    						currentPlaylist = playlist;
	    						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistId);			
	    					    sendBroadcast(broadcastIntent);
	    					}										        					
		        		} else {
		        			// Broadcast intent to notify all interested parties that the playlist has not been loaded												        					
    						Intent broadcastIntent = new Intent();    						
    						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);    						
    						// Carries whatever status loadPlaylist left, so receivers can tell a
    						// missing file from a stale or unreadable one.
    						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
    						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistId);
    					    sendBroadcast(broadcastIntent);
		        		}
		        	}
	        	} else {
	        		// A null or empty FILENAME extra fails without touching storage.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistId, null);			    					
	        	}	        				        				        	
	        } else
	        if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
	        	// Committed before looking for a current playlist, so isExpanding is true
	        	// throughout.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = getCurrentPlaylist();
	        	if (playlist != null) {
	        	// This is the source playlist's id; error broadcasts put it in the PLAYLIST_ID
	        	// extra, while the success broadcast sends the expanded playlist's id.
	        	final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String targetPlaylistId = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saving needs the SAVE_AFTER_EXPANDING extra and a FILENAME other than the empty
				// string; savePlaylist checks the id again.
				final boolean saveAfterExpanding = ((!"".equals(targetPlaylistId)) && (intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)));
				
				Playlist transformedPlaylist = null;

				// A cancel received before this point ends the expand before anything is built.
				if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);			    					
	        		return;
				} else 
				if (playlist != null) {
					final Resources resources = getResources();							
					if (resources != null) {																		            
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);						
						if (expander != null) {												
							// Each id must name a string-array resource, since getStringArray
							// throws Resources.NotFoundException otherwise; all four arrays go to
							// expand together.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes these properties from the current one;
							// only id and name go through the constructor.
							expander.basePath = playlist.basePath;
							expander.format = playlist.format;
							expander.genre = playlist.genre;
							expander.artist = playlist.artist;
							transformedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();								
						}										
					}							
				}
												
				// Cancellation is checked before the result, so a playlist built by a cancelled
				// expander is dropped and currentPlaylist stays as it was.
				if ((expander != null) && (expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);			    					
				} else
				// Proceed with save of the transformed playlist if successful
				if (transformedPlaylist != null) {        			        			        			
       	        	setStatus(PlaylistStatus.EXPANDED);        	        			    											       		        	        																					
					// Re-broadcast the result in case of success, whether or not save will occur
					if (transformedPlaylist != null) { 	       					
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = transformedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, transformedPlaylist.id);							
					    sendBroadcast(broadcastIntent);
					}										        					
					// Save the transformed playlist
					if (saveAfterExpanding) {
						savePlaylist(transformedPlaylist, targetPlaylistId);
					}	        	        			        	
				} else {
					// Fall back to error expanding state if current playlist could not be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					// Broadcast intent to notify all interested parties that the playlist has not been expanded											
					broadcastError(null, playlistId);			        		        			        	
        		}
	        	} else {
					// Nothing to expand without a current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither id is known here, so the error broadcast carries only the STATUS
					// extra.
					broadcastError(null, null);
	        	}
	        } else
	        if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
	        	// Set before the extras are read; savePlaylist sets it again once its checks pass
	        	// and then reports SAVED or ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	
				final String playlistId = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);								
				savePlaylist(getCurrentPlaylist(), playlistId);        	        	        	
	        } else
	        if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {	        	
	        	// Cancellation is handled in onStartCommand
	        }        
        }                        
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {        
		if (intent != null) {
	    	final String action = intent.getAction();
	        // Runs on the main thread before the intent is queued, so a cancel reaches the loader
	        // and expander while onHandleIntent is still busy with earlier work.
	        if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {						
	        	// The flag is never cleared, so each later load or expand handled by this instance
	        	// is reported as cancelled.
	        	cancelled = true;	        	
	        	if (store != null) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
	        	if (expander != null) { expander.cancel(); }	        	
		        stopSelf();
	        }
        }                           
        
        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }  	    
    
}
