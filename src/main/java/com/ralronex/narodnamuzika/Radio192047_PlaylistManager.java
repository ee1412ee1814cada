/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The loaded or expanded playlist is held in the static
 * currentPlaylist, which getPlaylist exposes and which later expand and save requests read. Status
 * changes after construction go through setStatus, which mirrors the value into private shared
 * preferences so other components can query it through getStatus and the is* helpers. Cancel
 * requests are caught in onStartCommand on the calling thread, before queueing, and mark the
 * active loader or expander cancelled; onDestroy does the same.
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

public class Radio192047_PlaylistManager extends IntentService {

	// ==========================================================================
	// API Constants

  public static final String  ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.LOAD";
  public static final String  ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.EXPAND";
  public static final String  ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.SAVE";
  public static final String  ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.action.CANCEL";
  
  public static final String  ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String  ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String  ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String  ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String  ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager.broadcast.ERROR";
  
  public static final String  EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
  public static final String  EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
  public static final String  EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String  EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  public static final String  EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  public static final String  EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String  EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String  EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  
  private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192047.PlaylistManager";
  
	// ==========================================================================
	// API Variables
	
	private static Playlist currentPlaylist;
  
	// ==========================================================================
	// Internal Variables
	
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
  /**
   * Set only by a cancel request in onStartCommand and never reset, so once set, every later load
   * or expand handled by this service instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Most recent loader and expander, kept so onStartCommand and onDestroy on the main thread can
   * cancel work running on the worker thread; volatile so those threads see the latest reference.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
	// ==========================================================================
	// Constructor

	public Radio192047_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio192047_PlaylistManager");
	}
	
	// ==========================================================================
	// API Methods
	
  static Playlist getPlaylist() {
  	return currentPlaylist;
  }

  // status last written to shared preferences by the worker thread
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
    		PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs && prefs.contains("STATUS")) {
    	String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    	// Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException for
    	// text that is not a PlaylistStatus name, but setStatus only ever stores name().
    	status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
  	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
  	PlaylistStatus status = getStatus(contextWrapper);
  	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static void setPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }
  
  // ==========================================================================
	// Private Methods
	
  private void setStatus(PlaylistStatus newStatus) {
    // The in-memory field is updated first because broadcastError reads it; commit then writes
    // synchronously, so a getStatus call from another component right afterwards sees the new
    // value.
    status = newStatus;
    SharedPreferences prefs = 
    	getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long currentTime;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		// a freshly created loader is never null here
		
		if (null !=  loader) {
	  	try {
	  		// The time is taken before loading, so the age is measured from the start of the load.
	  		currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, no status is set here
				// and null is returned, leaving the status the caller set (LOADING from
				// onHandleIntent).
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long playlistAgeMillis = currentTime - loader.timestamp;

					// A non-positive maxAgeMillis skips the age test; otherwise the saved
					// timestamp must not be in the future and must fall within the limit. With the
					// one-day default of 86,400,000, a playlist saved 7,200,000 ms ago is FRESH,
					// while one saved 90,000,000 ms ago, or one stamped after currentTime, is
					// STALE and yields null.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING below.
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved; while status is SAVING,
			// onDestroy leaves its state untouched.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) { return; }
			
	  	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast saved playlist
				
				intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below, which
				// also handles an IOException from save.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS comes from the in-memory status field, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null  != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playListId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		sendBroadcast(intent);
	}
	
	
	// ==========================================================================
	// Service Lifecycle
	
	@Override
  public void onCreate() {
    super.onCreate();
  }

	@Override
  public void onDestroy() {
    // While status is SAVING the loader's state is left alone; otherwise a pending or running
    // loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
	  	if (null != loader && (loader.isPending() || loader.isRunning())) {
	  		// mark the loader cancelled without waiting for it
	  		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  	}
    }
    // The expander is cancelled through its own cancel method, whatever the status.
    if ((null != expander) && (expander.isPending() || expander.isRunning())) {
    	expander.cancel();
    }
    super.onDestroy();
  }
    
	/**
	 * Called on the worker thread for each queued intent in turn; each branch sets an in-progress
	 * status, then a final status, and sends the matching broadcasts.
	 */
	@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
    	
      if (ACTION_LOAD.equals(action)) {

	    	setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit defaults to one day (DateUtils.DAY_IN_MILLIS,
				// 86,400,000 ms).
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename)) {
	
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					
					// Cancellation wins over any result: even a loaded playlist is dropped and not
					// stored if the cancel flag, the loader, or an expander left from an earlier
					// expand in this instance is marked cancelled.
					if ((cancelled) || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// broadcast loaded playlist
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// calling getPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without an
						// exception.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
					
				} else {
					
					// A null or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				
      } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
      	// Copied to a local so a concurrent setPlaylist cannot swap the source mid-expansion; with
      	// no current playlist the request ends as ERROR_EXPANDING with neither filename nor id.
      	Playlist consPlaylist = currentPlaylist;
      	if (null != consPlaylist) {
	    		String consPlaylistId = consPlaylist.id;
	      	// Callers must supply all four array resource ids; the default 0 names no resource,
	      	// and getStringArray then throws Resources.NotFoundException.
	      	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	      	String filename = intent.getStringExtra(EXTRA_FILENAME);
	      	boolean save = false;
					// Saving is only considered for a non-empty filename; a null filename still
					// reads the flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, consPlaylist.id);
						return;
					} else if (null != consPlaylist) {
		      	Resources resources = getResources();
			      if (null != resources) {
			      	expander = new Playlist.PlaylistExpander(consPlaylist.id, consPlaylist.name);
			      	if (null != expander) {
					      String[] files = resources.getStringArray(filesResId); 
					      String[] titles = resources.getStringArray(titlesResId); 
					      String[] descriptions = resources.getStringArray(descriptionsResId); 
					      String[] trackTypes = resources.getStringArray(trackTypesResId); 
			      		// The expanded playlist inherits base path, format, genre and artist from
			      		// the source playlist.
			      		expander.basePath = consPlaylist.basePath;
			      		expander.format = consPlaylist.format;
			      		expander.genre = consPlaylist.genre;
			      		expander.artist = consPlaylist.artist;
					      playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			      	}
			      }
					}
					
					// A cancel that arrives during expand() is detected here and overrides any
					// built playlist.
					if ((null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, consPlaylistId);
					} else if (null != playlist) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		
		    		// broadcast expanded playlist
		    		
		    		if (null != playlist) {
		    			Intent expandedIntent = new Intent();
		    			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = playlist;
		    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			sendBroadcast(expandedIntent);
		    		}
		    		
		      	// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
		      	// first, then PLAYLIST_SAVED or an ERROR broadcast, and the status moves on from
		      	// EXPANDED to SAVED or ERROR_SAVING.
		      	if (save) {
		      		savePlaylist(playlist, filename);
		      	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, consPlaylistId);
					}
      	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
      	}
      } else if (ACTION_SAVE.equals(action)) {
      	
      	// Setting SAVING here also makes onDestroy leave the loader alone from this point, even
      	// when savePlaylist later rejects a null playlist or filename.
      	setStatus(PlaylistStatus.SAVING);
      	
      	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      
      } else if (ACTION_CANCEL.equals(action)) {
      	// cancelling is handled in onStartCommand
      	;
      }
    }
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still being handled on the worker thread. The cancel
	 * intent is still passed to super and queued, where onHandleIntent does nothing with it;
	 * stopSelf asks the system to stop the service, which leads to onDestroy cancelling again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        if (null != loader) {
        	// mark the loader cancelled without waiting for it
      		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander) {
        	expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
	}
}
