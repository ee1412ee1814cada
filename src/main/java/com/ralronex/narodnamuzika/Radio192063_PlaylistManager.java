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
 * An IntentService handling LOAD, EXPAND, SAVE and CANCEL actions one at a time on its worker
 * thread. Every status change is also written to shared preferences, so static callers can read
 * the last status without a running instance.
 */
public class Radio192063_PlaylistManager extends IntentService 
{
	// The PlaylistManager contains a single current Playlist in memory. It is responsible
	// for loading and expanding that playlist as well as for saving it.

    private static Playlist Current_PlaylistManager = null;

	// These work in progress objects are volatile as they are accessed by at least two
	// threads: the service thread and the Cancel handler.    
    private volatile PlaylistStatus Status_PlaylistManager = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader Loader;
    private volatile Playlist.PlaylistExpander Expander;
    
    /**
     * Set only from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean Cancelled = false;
    
	public Radio192063_PlaylistManager()
    {
		super("Radio192063_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist()
	{
		return Current_PlaylistManager;
	}

	/**
	 * A maxage of zero or less turns off the staleness check. For example, with maxage 86400000
	 * and a playlist stamped 90000000 ms before now, the result is null and the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	// Returns a playlist loaded from its filename, or null if it could not be obtained;
	// the status tells why. If a playlist is loaded whose age is too old relative to the
	// provided max age (in millisecs), this method will return null with a STALE status.
	{
		Playlist pl = null;
		
        Loader = new Playlist.PlaylistLoader();
		if (Loader!=null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
	            Loader.load(this, filename);
	            
	            if (!Loader.isCancelled() && !Loader.hasFailed())
	            {
	            	// Check to see if the recently loaded Playlist is too old relative to the provided max age.
	            	boolean playlist_is_old = false;
	            	long age = now - Loader.timestamp;
	            	if (maxage > 0)
	            	{
	            		// A negative age means the timestamp lies in the future, which is also
	            		// treated as stale.
	            		if (age < 0 || age > maxage)
	            		{
	            			// This playlist is so old, we will discard it.
	            			playlist_is_old = true;
	            			setStatus(PlaylistStatus.STALE);
	            		}
	            	}

	            	if (!playlist_is_old)
	            	{
	            		pl = Loader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
	            }
			}
			catch (FileNotFoundException excep)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException excep)
	        {
	        	excep.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return pl;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	// Returns the status from the last time the PlaylistManager was run, however long ago
	// that may have been. It is read from the Android preferences file.
	{
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192063.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        	stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return stat;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		Current_PlaylistManager = pl;
	}		

	private void savePlaylist(Playlist pl, String filename)
	{
		boolean success = false;
	    // A null playlist, null filename or empty filename skips the save and goes straight to
	    // ERROR_SAVING.
	    if (pl!=null && filename!=null && !"".equals(filename))
	    {
			setStatus(PlaylistStatus.SAVING);
			
			Loader = new Playlist.PlaylistLoader(pl);
			if (Loader!=null)
			{
				try
				{
					Loader.save(this, filename);
					success = true;
				}
				catch (IOException excep)
				{
					excep.printStackTrace();
				}
			}
    	}
		
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);

	    	// Broadcast this event so any listening code can know the Playlist has been saved.
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
	    	sendBroadcast(broadcastIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory field is updated before the preference write. commit() writes synchronously,
	 * so a status read right afterwards from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		Status_PlaylistManager = stat;
        SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192063.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit!=null)
            {
            	edit.putString("STATUS", stat.name());
            	edit.commit();
            }
        }
	}
	
	private void broadcastError(String filename, String id)
	// This sends the Status of the Playlist Manager as a broadcast along with a filename and/or
	// a playlist id, so any listener can know what Playlist this applies to. 
	{
    	Intent BroadcastIntent = new Intent();
    	BroadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.ERROR");
    	BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", Status_PlaylistManager.name());
    	if (filename!=null)
    		BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
    	if (id!=null)
    		BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",id);
    	sendBroadcast(BroadcastIntent);		
	}
	
	/**
	 * These checks read the persisted status, so a service killed partway through its work can
	 * leave them reporting true.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
	    // Tell the Loader and Expander to stop; a save in progress is left alone.
	    
		if (Status_PlaylistManager != PlaylistStatus.SAVING)
			if (Loader != null && (Loader.isPending() || Loader.isRunning()))
				Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
        if (Expander != null && (Expander.isPending() || Expander.isRunning()))
            Expander.cancel();

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        String action = null;
		if (intent != null)
        {
	        action = intent.getAction();

	        if ("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.LOAD".equals(action)) 
	        {
	        	// A successfully loaded playlist becomes the Current Playlist.
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	        	// The default max age of 86400000 ms is 24 hours.
	        	long maxage = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
	            if (filename!=null && !"".equals(filename))
	            {
		        	Playlist pl = loadPlaylist(filename,maxage);
		        	// Cancellation is checked before the result, so a playlist loaded just as a
		        	// cancel arrived is dropped rather than published.
		        	if (Cancelled || (Loader!=null && Loader.isCancelled()) || (Expander!=null && Expander.isCancelled()))
		        	{
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename,null);
		        	}
		        	else if (pl!=null)
		        	{
	                	if (pl!=null)
	                	{
			            	Intent BroadcastIntent = new Intent();
			            	BroadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            	BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// The current playlist is replaced only after cancellation has been
			            	// ruled out.
			            	Current_PlaylistManager = pl;
			            	// Send the filename so if receivers want to keep track of multiple playlist loads
			            	// they can.
			            	BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
			            	sendBroadcast(BroadcastIntent);
	                	}
		        	}
		        	else
		        	{
		        		Intent BroadcastIntent = new Intent();
		            	BroadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The status sent here tells receivers why the load gave nothing:
		            	// NOT_FOUND, ERROR_LOADING or STALE.
		            	BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", Status_PlaylistManager.name());
		            	BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
		            	sendBroadcast(BroadcastIntent);
		        	}
	            }
	            else
	            {
	        		setStatus(PlaylistStatus.ERROR_LOADING);	            	
	        		broadcastError(filename,null);
	            }
	        }
	        
	        else if ("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.EXPAND".equals(action)) 
	        {
	        	// This works on the already loaded Playlist and expands it.
	        	
				setStatus(PlaylistStatus.EXPANDING);
				
	            Playlist plold = Current_PlaylistManager;
	        	Playlist plexp = null;
	            String plold_id = null;
	            if (plold==null)
	            {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null,null);
	            }
	            else
	            {
	            	plold_id = plold.id;
			       	// Get resource ids for each parallel array,
			       	// then set the arrays of strings to the contents of each resource id. 
			    	int files_resource_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",0);
					int titles_resource_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptions_resource_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int track_types_resource_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// With no filename extra, filename is null, this test passes, and a requested
					// save later ends in ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

					if (Cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// plold.id is broadcast so receivers can tell which playlist the cancelled
						// expand was for.
						broadcastError(null,plold.id);
						return;
					}
					else
					{
						Resources res = null;
		            	if (plold!=null)
		            	{
		            		res = this.getResources();
		            		if (res!=null)
			            	{
		            			Expander = new Playlist.PlaylistExpander(plold.id, plold.name);
		            			if (Expander!=null)
		            			{
		            				// Get the actual data associated with Resource Ids passed in to this method and use
		            				// them as the expansion data for this Expander.
		            				String[] files_string_array = res.getStringArray(files_resource_id);
		            				String[] titles_string_array = res.getStringArray(titles_resource_id);
		            				String[] descriptions_string_array = res.getStringArray(descriptions_resource_id);
		            				String[] track_types_string_array = res.getStringArray(track_types_resource_id);
		            				
		            				// Carry the old playlist's details over to the expanded one.
		            				Expander.source = plold.source;
		            				Expander.basePath = plold.basePath;
		            				Expander.format = plold.format;
		            				Expander.genre = plold.genre;
		            				Expander.artist = plold.artist;
		            						            				
		            				plexp = Expander.expand(files_string_array, titles_string_array, descriptions_string_array, track_types_string_array)
		            									.build();
			            	    }
			            	}
		            	}
					}
		            	
    	        	// It is possible for the Expander to be cancelled while Cancelled is still false,
    	        	// when the service is stopped before a Cancel has been received.
    	        	
    	        	if ((Expander!=null && Expander.isCancelled()))
    	        	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);	            	
	            		broadcastError(null,plold_id);
    	        	}
    	        	else if (plexp!=null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
		            	if (plexp!=null)
		            	{
			            	Intent BroadcastIntent = new Intent();
			            	BroadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            	BroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	Current_PlaylistManager = plexp;
			            	// Send the id so if something doing more than one Expand operation wants to know
			            	// which playlist id has expanded, it can do so without keeping the Playlist in memory.
			            	BroadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", plexp.id);
			            	sendBroadcast(BroadcastIntent);
		            	}
		            	// The save runs after the EXPANDED broadcast, so receivers first see the
		            	// new playlist and then its SAVED or ERROR_SAVING outcome.
		            	if (save)
		            		savePlaylist(plexp,filename);
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,plold_id);
	            	}
	            }
	        }
	        
	        else if ("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.SAVE".equals(action)) 
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	// A null current playlist or a missing filename ends in ERROR_SAVING plus an error
	        	// broadcast.
	        	savePlaylist(Current_PlaylistManager,intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
	        }

	        else if ("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.CANCEL".equals(action)) 
	        {
				// Cancelling is handled in onStartCommand, since this method runs on the
				// service thread and cannot interrupt work in progress.
	        }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
		
		// Stop the loader/expander as fast as possible before the intent is queued.
		
		if (intent != null)
        {
	        action = intent.getAction();   
	        
	        // onStartCommand runs on the main thread before the intent is queued behind work in
	        // progress. Flagging cancellation here lets a running load or expand see it without
	        // waiting its turn.
	        if ("com.ralronex.narodnamuzika.Radio192063.PlaylistManager.action.CANCEL".equals(action)) 
	        {
	        	Cancelled = true;
				if (Loader!=null)
					Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (Expander!=null)
					Expander.cancel();				
	        	// stopSelf leads to onDestroy, which cancels the loader and expander again. The
	        	// CANCEL intent still passes through onHandleIntent, where it does nothing.
	        	stopSelf();
	        }
        }
				
	    // The super call is still needed, because it queues the intent for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
