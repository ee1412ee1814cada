/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. The finished playlist is kept in a static field that
 * other components read through getPlaylist. A load reads a file through a PlaylistLoader and
 * accepts it only if it is not older than a maximum age. An expand needs a playlist already set by
 * a load or by setPlaylist; it builds a new one from four string-array resources and can then save
 * it. Every status change is also written to a private SharedPreferences file, which getStatus and
 * the is* helpers read back. The cancel action is handled in onStartCommand on the main thread, so
 * the volatile flags can stop work already running on the worker.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192143_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus. onDestroy reads it, and it is copied into the STATUS extra of
   * error and not-loaded broadcasts. It is volatile because the worker thread writes it while
   * main-thread callbacks read it.
   */
  private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives this service instance. The expand action reads it as its
   * input, and successful loads and expands replace it.
   */
  private static Playlist                     currentPlaylist;
  /**
   * Replaced by every load and save. The cancel path and onDestroy set its state to CANCELLED from
   * the main thread, and onHandleIntent checks it afterwards.
   */
  private volatile Playlist.PlaylistLoader    loader;
  /**
   * Set only by the cancel action and never reset in this instance. After it is set, a finished
   * load is discarded and a new expand stops before doing any work.
   */
  private volatile boolean                    cancelled;
  private volatile Playlist.PlaylistExpander  expander;

	public static final String                ACTION_LOAD_PLAYLIST = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.LOAD";
	public static final String                ACTION_EXPAND_PLAYLIST = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.EXPAND";
	public static final String                ACTION_SAVE_PLAYLIST = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.SAVE";
	/**
	 * This action is acted on in onStartCommand rather than in onHandleIntent, because a queued
	 * intent would wait behind the work it is meant to stop.
	 */
	public static final String                ACTION_Radio192143_PLAYLIST = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED add FILENAME_EXTRA, EXPANDED adds
	 * PLAYLIST_ID_EXTRA, NOT_LOADED adds STATUS and FILENAME, and ERROR adds STATUS plus whichever
	 * of filename or playlist id it was given.
	 */
	public static final String                BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String                BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String                BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String                BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String                BROADCAST_ERROR               = "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The max age defaults to one day when the extra is absent. The four resource-id extras
	 * default to 0.
	 */
	public static final String                MAX_AGE_MILLISECS_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String                FILENAME_EXTRA          = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String                FILES_RES_ID_EXTRA        = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String                TITLES_RES_ID_EXTRA       = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String                DESCRIPTIONS_RES_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String                TRACK_TYPES_RES_ID_EXTRA  = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String                SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String                PLAYLIST_ID_EXTRA   = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String                STATUS_EXTRA  = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Reads the same file and key that setStatus writes, so any component can query the state
	 * without binding to the service. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	  SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192143.PlaylistManager", Context.MODE_PRIVATE);
	  
	  if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
		
	}

  static Playlist getPlaylist() {
    return currentPlaylist;
    
  }

  /**
   * Lets a caller seed the playlist that a later expand action works on, without loading it from a
   * file.
   */
  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    
  }

  public Radio192143_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Radio192143_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
  	super.onCreate();
  	
	}
  
  @Override
  public void onDestroy() {
    // cancel loading if can
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
    }
    
    // cancel expanding if can
  	if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
      
  	}
  	
  	super.onDestroy();
  	
	}

	@Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread. Intents are handled one after another, so load, expand and save
    // never overlap within this service.
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // A maximum age of zero or less turns off the staleness check in loadPlaylist.
        final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
        
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          
          // A playlist read during a load is dropped if any cancellation was flagged meanwhile,
          // even though reading it succeeded.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
            	// playlist is loaded - broadcast this event if playlist was loaded
        			if (playlist != null) {
	              final Intent broadcastIntent = new Intent();
	              
	              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	              
	              // The static field is set before broadcasting, so receivers that call
	              // getPlaylist see the new playlist.
	              currentPlaylist = playlist;
	              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
	              
	              sendBroadcast(broadcastIntent);
	              
	              return;
      	
        			}
        			
            }
            
            // no valid playlist retrieved
            final Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The status lets receivers tell apart why nothing was loaded, for example STALE,
            // NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader reported failure without
            // throwing an exception.
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            
          	sendBroadcast(broadcastIntent);
          	
            return;
      	
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(filename, null);
          
          }
          
        } else {
          // invalid filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          broadcastError(filename, null);
          
        }
        
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        
        // get url of audio files, titles, their descriptions and types
        final Playlist currentPlaylist = getPlaylist();
        
        String playlistId = null;
        
        if (currentPlaylist != null) {
          playlistId = currentPlaylist.id;
          
          // All four ids are passed straight to getStringArray, so the caller must supply valid
          // array resources.
          final int xResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          final int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          
          final String filename = intent.getStringExtra(FILENAME_EXTRA);
          
          // A null filename passes this check, because "".equals(null) is false. savePlaylist then
          // rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false; 
                    
          // Cancellation is checked once, before any resource is read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError((String)null, currentPlaylist.id);
            return;
            
          } else if (currentPlaylist != null) {
          	final Resources r = getResources();
          	
            if (r != null) {
              // expand
            	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              
            	if (expander != null) {
	              final String[] files = r.getStringArray(xResId);
	              final String[] titles = r.getStringArray(titlesResId);
	              final String[] descriptions = r.getStringArray(descriptionResId);
	              final String[] trackTypes = r.getStringArray(trackTypesResId);
	              	              
	              expander.format = currentPlaylist.format;
	              expander.genre = currentPlaylist.genre;
	              expander.artist  = currentPlaylist.artist;
	              expander.basePath = currentPlaylist.basePath; 
	
	              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            	}
            }
            
          }
          
          // If expansion was cancelled, the result is reported as CANCELLED_EXPANDING even when a
          // playlist was built.
          if (expander == null || !expander.isCancelled()) {
          	if (playlist != null) {
          		// mark playlist as expanded
          		setStatus(PlaylistStatus.EXPANDED);
          		
          		// broadcast playlist expanded
          		if (playlist != null) {
		            Intent broadcastIntent = new Intent();
                
              	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
             
             	// This writes the static field, not the local variable of the same name declared
             	// above, so getPlaylist returns the expanded playlist.
             	this.currentPlaylist = playlist;
             	broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
             	
             	sendBroadcast(broadcastIntent);
             	
            }
          		
	        	if (saveAfterExpanding) {
	        	  // The save runs on this same worker thread before the intent finishes. It
	        	  // overwrites EXPANDED with SAVED or ERROR_SAVING.
	        	  savePlaylist(playlist, filename);
	        	  
	        	}
	        	
        		return;
    	
          	} else {
          		// error occurred during expanding
          		setStatus(PlaylistStatus.ERROR_EXPANDING);
          		
          		broadcastError((String)null, playlistId);
          		
        			return;
    	
          	}
            
          } else {
            // expanding cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError((String)null, playlistId);
					
					}
          
        } else {
          // current playlist is not set
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          // Here playlistId is still null, so the error broadcast carries only the status.
          broadcastError((String)null, playlistId);
        
        }
        
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        // When no playlist is set, or the filename is null or empty, savePlaylist sends an
        // ERROR_SAVING broadcast.
        savePlaylist(getPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
        
      } else if (ACTION_Radio192143_PLAYLIST.equals(action)) {
      	
      }
      
    }
    
  }

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh.
	 * In every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    
    this.loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        final long currentTime = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // check if playlist is stale
        	final long timestamp = loader.timestamp;
          
          long age = currentTime - timestamp;
          
          // For example, with a maximum age of 86,400,000 ms (one day) and a timestamp 90,000,000
          // ms in the past, age exceeds the maximum and the result is STALE. A timestamp in the
          // future gives a negative age, which is also STALE.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            
          } else {
            playlist = loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
          }
          
        }
        
      } catch (FileNotFoundException e) {
        // This handler comes before the IOException handler because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
        
      }
      
    }
    
    return playlist;
    
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
    	setStatus(PlaylistStatus.SAVING);
    	
    	// The new loader replaces the field, so onDestroy sees the loader that is doing the save.
    	loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null) return;
      
      try {
        loader.save(this, filename);
        
        setStatus(PlaylistStatus.SAVED);
        
        final Intent broadcastIntent = new Intent();
      
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        
        sendBroadcast(broadcastIntent);
        
        return;
      
      } catch (IOException e) {
        e.printStackTrace();
      
      }
      
    }
    
    // some error occurred
    setStatus(PlaylistStatus.ERROR_SAVING);
      
    broadcastError(filename, null);
    
	}

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    
    // save status to shared preference, so this status will be available from all activities and services
    SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192143.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
       
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so getStatus sees the new value as soon as this method
        // returns.
        editor.commit();
        
      }
      
    }
    
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    
  	intent.setAction(BROADCAST_ERROR);
  	
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
		
  	// The extra carries the current status, so every caller sets the status before calling this
  	// method.
  	intent.putExtra(STATUS_EXTRA, status.name());
  	
  	if (filename != null) {
  	  intent.putExtra(FILENAME_EXTRA, filename);
  	  
  	}
  	
  	if (playlistId != null) {
  	  intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
  	  
  	}
  	
  	sendBroadcast(intent);

  }

  /**
   * These helpers read the stored status rather than the instance field, so they work from other
   * components and after the service has stopped.
   */
  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.EXPANDING);
    
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	if (intent != null) {
  		final String action = intent.getAction();
  		
  		if (ACTION_Radio192143_PLAYLIST.equals(action)) {
  	  	cancelled = true;
  	  	
  	  	if (loader != null) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
      	}
      	
      	if (expander != null) {
        	expander.cancel();
        	
      	}
      	
      	// stopSelf() without a start id stops the service even if more intents are still queued.
      	stopSelf();
      	
      }
      
  	}
  		
  	// The cancel intent is still passed to the superclass, so it is also queued for
  	// onHandleIntent.
  	return super.onStartCommand(intent, flags, startId);
  	
	}


}
