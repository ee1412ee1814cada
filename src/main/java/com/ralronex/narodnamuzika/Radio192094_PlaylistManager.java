/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus in the volatile field
 * and in private SharedPreferences, so the static getStatus and isLoading-style helpers can read
 * progress from any Context. Results go out as broadcasts carrying the filename, playlist id or
 * status name. A successful load or expand replaces the static currentPlaylist, which EXPAND and
 * SAVE then read, so those actions need an earlier load or setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand on the main thread, where it sets the cancelled flag and stops the
 * active loader or expander.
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

public class Radio192094_PlaylistManager extends IntentService
{
	/**
	 * Success broadcasts for a save, load or expand, plus one sent when a load ends without a
	 * usable playlist; each has CATEGORY_DEFAULT added.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent on any failed or cancelled step; it always carries STATUS_EXTRA and carries the
	 * filename or playlist id only when one is known.
	 */
	public static final String ERROR_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.ERROR";
	   
	/**
	 * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand and is ignored
	 * once it reaches the queue.
	 */
	public static final String LOAD_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.CANCEL";
	
	public static final String FILENAME_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * These resource-id extras name string-array resources that are read during expansion;
	 * MAX_AGE_MILLISECS defaults to one day when absent.
	 */
	public static final String FILES_RES_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   
   /**
    * Set only by CANCEL and never cleared, so any later intent handled by this same instance
    * reports itself as cancelled.
    */
   private volatile boolean cancelled = false;
   /**
    * The work objects are kept in fields so the main-thread cancel paths can reach the job that is
    * running.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   
   private static final String PREFS = "com.ralronex.narodnamuzika.Radio192094.PlaylistManager";
   private static final String STATUS_PREF = "STATUS";
   
   /**
    * Static, so it outlives the service instance between intents; only successful LOAD and EXPAND
    * replace it here.
    */
   private static Playlist currentPlaylist = null;
   
   
	public Radio192094_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio192094_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
	   return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and its age is within
	 * the limit. A missing file sets NOT_FOUND, any other IOException sets ERROR_LOADING, and a
	 * cancelled or failed load returns null with the status still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
	   Playlist playlist = null;
	      
	   playlistLoader = new Playlist.PlaylistLoader(); 
      if (playlistLoader == null)
      { return playlist; }
	   
	   try
      {
	      // The time is taken before loading, so the time the load itself takes is not counted in
	      // the age.
	      long currentTimeMillis = System.currentTimeMillis();
	      playlistLoader.load(this, filename);            
         
         if (playlistLoader.isCancelled() || playlistLoader.hasFailed() )
         {
            // do nothing. cancelled or failed.
         }
         else
         {
            long playlistAge = currentTimeMillis - playlistLoader.timestamp;
                        
            // A maxAgeMilliSecs of 0 or less turns the age check off. With the default 86400000, a
            // timestamp 90000000 ms old gives STALE, and a timestamp in the future gives a
            // negative age, which is also STALE.
            if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
            {
               // playlist is too old (or has an invalid age). Not returning it.
               setStatus(PlaylistStatus.STALE);
            }
            else
            {               
               playlist = playlistLoader.getPlaylist(this);
                              
               setStatus(PlaylistStatus.FRESH);
            }
         }
      }
	   catch (FileNotFoundException ex)
	   {
	      setStatus(PlaylistStatus.NOT_FOUND);
	   }
      catch (IOException e)
      {
         e.printStackTrace();
         
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
	   
      return playlist;
	}
	
	/**
	 * Reads SharedPreferences, so it works without a running service and gives UNKNOWN when
	 * nothing is stored; valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
	   PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   
	   SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	   
	   if (prefs != null && prefs.contains(STATUS_PREF))
	   { 
	      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, 
                                                          PlaylistStatus.UNKNOWN.name()));
	   }
	   
	   return status;
   }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
	   currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the error
	 * broadcast. An IOException falls through to that same tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
	   if (playlist != null && filename != null && !"".equals(filename))
	   {
   	   setStatus(PlaylistStatus.SAVING);
   	   
   	   playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null)
         { return; }
   	   
         try
         {                              
            playlistLoader.save(this, filename);            
            
            setStatus(PlaylistStatus.SAVED);
            
            Intent bcastIntent = new Intent();   	
   	      bcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
   	      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   	   
   	      bcastIntent.putExtra(FILENAME_EXTRA, filename);    	           
   	      sendBroadcast(bcastIntent);    
   	      // Returning here skips the error tail below.
   	      return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
	   }	   
		   
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus reads the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
   {
	   this.status = status;
	   
	   SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	   if (sharedPrefs != null)
	   {
		   SharedPreferences.Editor editor = sharedPrefs.edit();
		   if (editor != null)
		   {
			   editor.putString(STATUS_PREF, status.name());
			   editor.commit();
		   }
	   }
   }
	
	/**
	 * Reads the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId)
   {
	   Intent bcastIntent = new Intent();   	
	      bcastIntent.setAction(ERROR_BROADCAST_ACTION);
	      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      bcastIntent.putExtra(STATUS_EXTRA, status.name());
	      if (filename != null)
	      {
	         bcastIntent.putExtra(FILENAME_EXTRA, filename);
	      }
	      if (playlistId != null)
         {
            bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
         }
	      sendBroadcast(bcastIntent);
   }
	
	static boolean isExpanding(ContextWrapper contextWrapper)
   {
	   return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }
	
	static boolean isLoading(ContextWrapper contextWrapper)
   {
	   PlaylistStatus status = getStatus(contextWrapper);
	   
	   // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
	   // a save.
	   return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
	
	static boolean isSaving(ContextWrapper contextWrapper)
   {
	   PlaylistStatus status = getStatus(contextWrapper);
	      
	   return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A running save is not cancelled, so the save can finish; a loader or expander that is still
	 * running is stopped.
	 */
	@Override
	public void onDestroy()
	{
	   // stop fetching data in any thread
	   if (status != PlaylistStatus.SAVING && playlistLoader != null
	          && (playlistLoader.isRunning() || playlistLoader.isPending()))
	   {
	      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	   }
	   if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
	   {
	      playlistExpander.cancel();
	   }  
	   	   
	   super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (LOAD_ACTION.equals(action))
			{
			   setStatus(PlaylistStatus.LOADING);		
			   
			   String filename = intent.getStringExtra(FILENAME_EXTRA);
			   // The default is DateUtils.DAY_IN_MILLIS, one day.
			   long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
	         
         		if (filename == null || "".equals(filename))
         		{
         			setStatus(PlaylistStatus.ERROR_LOADING);
         			broadcastError(filename, null);
         		}
         		else
         		{
         		   Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
   			   
   			   // Cancellation is checked before the result, so a playlist loaded just before a
   			   // cancel is discarded.
   			   if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
   			                 || (playlistExpander != null && playlistExpander.isCancelled()))
   			   {
   			      setStatus(PlaylistStatus.CANCELLED_LOADING);
   			      broadcastError(filename, null);
   			   }
   			   else if (loadedPlaylist != null)
   			   {         
   			      if (loadedPlaylist != null)
   				   {  
   				      Intent bcastIntent = new Intent();   	
   				      bcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
   				      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   	
   				      // currentPlaylist is set before the broadcast, so receivers that call
   				      // getCurrentPlaylist see the new playlist.
   				      currentPlaylist = loadedPlaylist;
   				      bcastIntent.putExtra(FILENAME_EXTRA, filename);    	           
   				      sendBroadcast(bcastIntent); 
   				   }
   			   }   
   			   else
   			   {   
   			      // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
   			      // the loader failed or was cancelled without an exception.
   			      Intent bcastIntent = new Intent();   	
   			      bcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
   			      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   	
   			      bcastIntent.putExtra(STATUS_EXTRA, status.name());
   			      bcastIntent.putExtra(FILENAME_EXTRA, filename);    	           
   			      sendBroadcast(bcastIntent);    
   			   }  	
         		}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
			   
			   Playlist playlist = currentPlaylist;
				
				if (playlist == null)
				{
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
				   broadcastError(null, null);
				   return;
				}
				
			   // The id is captured early so that every error broadcast below can name the
			   // playlist.
			   String playlistId = playlist.id;
				
				// A missing extra gives 0, which names no resource, so getStringArray would throw
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	         int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	         int descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	         int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	         String filename = intent.getStringExtra(FILENAME_EXTRA);
	         // A null filename passes this test; in that case savePlaylist later ends in
	         // ERROR_SAVING.
	         boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					   
				Playlist expandedPlaylist = null;
	         if (cancelled)
	         {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlist.id);
	            return;
	         }	   	   
				else if (playlist != null)
				{
				   Resources resources = getResources();
				   
				   if (resources != null)
				   {	      
					   // The expander takes its id and metadata from the source playlist, and the
					   // expanded playlist is built from it.
					   playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					   if (playlistExpander != null)
			         {			      
				         String files[] = resources.getStringArray(filesResId);
	      				 String titles[] = resources.getStringArray(titlesResId);
	      				 String descriptions[] = resources.getStringArray(descrResId);
	      				 String trackTypes[] = resources.getStringArray(trackTypesResId);
	      				 		      			
						 playlistExpander.name = playlist.name;  
						 playlistExpander.basePath = playlist.basePath;
						 playlistExpander.format = playlist.format;
					    playlistExpander.genre = playlist.genre;
					   
						   expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			         }
					}
				}
									
				// As with loading, cancellation takes priority over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{				  
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
				   setStatus(PlaylistStatus.EXPANDED);
				   
				   if (expandedPlaylist != null)
		         {
					   Intent bcastIntent = new Intent();   	
				      bcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
				      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
				      // The expanded playlist replaces the current one before the broadcast, so
				      // later SAVE intents write the expanded version.
				      currentPlaylist = expandedPlaylist;
				      bcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);    	           
				      sendBroadcast(bcastIntent); 	              
		         }  
				   
				   // The save runs on the same worker thread after the EXPANDED broadcast, so the
				   // status then moves on to SAVING and then SAVED or ERROR_SAVING.
				   if (saveAfterExpanding)
				   {
				      savePlaylist(expandedPlaylist, filename);	      
				   }
				}	
				else
				{
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
				   broadcastError(null, playlistId);
				}
				
			} 
				
			else if (SAVE_ACTION.equals(action))
			{   
			   // savePlaylist sets SAVING again when its arguments are valid; with no current
			   // playlist it ends in ERROR_SAVING.
			   setStatus(PlaylistStatus.SAVING);
			   
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(Radio192094_PlaylistManager.getCurrentPlaylist(), filename); 
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}   
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
	 * intent is still in onHandleIntent; super still queues the CANCEL intent.
	 */
	@Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
	   if (intent != null && CANCEL_ACTION.equals( intent.getAction() ))
	   {
	      cancelled = true;
	      
	      // stop fetching data in any thread
	      if (playlistLoader != null)
	      {
	         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }      
	      
         // Stopping the service also triggers onDestroy, which cancels any remaining running work.
         stopSelf();
	   }
	   
      return super.onStartCommand(intent, flags, startId);
   }
	   
}
