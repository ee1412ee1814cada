/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * They share one static playlist that other code can reach through getLoadedPlaylist and
 * setLoadedPlaylist. Each step records a PlaylistStatus both in the status field and under
 * "STATUS" in private shared preferences, so other components can poll progress through readStatus
 * and the is…() helpers. Results go out as broadcasts. LOAD accepts a file only if it is younger
 * than a maximum age, EXPAND rebuilds the playlist from four string-array resources and can chain
 * into a save, and CANCEL is caught in onStartCommand so it can stop work that is already running.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192068_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, and it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to saveStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192068_PlaylistManager()
    {
        super("Radio192068_PlaylistManager");
    }

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file. After a cancel or
     * failure reported by the loader, no status is written here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAgeMs)
    {
    	Playlist p = null;

    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null)
    	{
    		try
    		{
    			// The time is taken before loading, so the time spent reading does not count
    			// toward the file's age.
    			long now = System.currentTimeMillis();

    			playlistFile.load(this, name);

        		if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
        		{
        			long age = now - playlistFile.timestamp;
        			// A maxAgeMs of zero or less turns the check off, and a timestamp in the
        			// future counts as stale. Example: with the default of 86,400,000 ms and a
        			// file written 25 hours ago, age is 90,000,000, which is too old, so the
        			// result is STALE and null.
        			if ( (maxAgeMs > 0) && ( (age < 0) || (age > maxAgeMs) ) )
        				saveStatus(PlaylistStatus.STALE);
        			else
        			{
        				p = playlistFile.getPlaylist(this);
        				saveStatus(PlaylistStatus.FRESH);
        			}
        		}
    		}
    		catch (FileNotFoundException e)
    		{
    			saveStatus(PlaylistStatus.NOT_FOUND);
    		}
			catch (IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return p;
    }

    /**
     * Reads the persisted value, not the field, and gives UNKNOWN when the key is absent. valueOf
     * throws if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192068.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
    }

    static void setLoadedPlaylist(Playlist p)
    {
    	loadedPlaylist = p;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries
     * the file name.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
    	if ((p != null) && ((fileName != null) && (!"".equals(fileName))))
    	{
    		saveStatus(PlaylistStatus.SAVING);

    		playlistFile = new Playlist.PlaylistLoader(p);

    		if (playlistFile == null) return;

    		try
    		{
    			playlistFile.save(this, fileName);

    			saveStatus(PlaylistStatus.SAVED);

    			Intent outIntent = new Intent();
    			outIntent.setAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
    			sendBroadcast(outIntent);
    			// Without this return, the error lines below would run even after a successful
    			// save.
    			return;
    		}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}

    	saveStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void saveStatus(PlaylistStatus status)
    {
    	this.status = status;

    	SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192068.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * The extras carry the current status name so receivers can tell which failure occurred. The
     * file name and id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
		Intent outIntent = new Intent();
		outIntent.setAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(outIntent);
    }

    /**
     * These helpers work from any ContextWrapper because they read the shared preferences rather
     * than a service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
    	return ( (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING) );
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
    	return ( (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A pending or running load is marked cancelled
        // instead.
        if (status != PlaylistStatus.SAVING)
        {
        	if ( (playlistFile != null) && ( (playlistFile.isPending()) || (playlistFile.isRunning()) ) )
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

    	if ( (expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) )
    		expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    		return;

        final String action = intent.getAction();
        if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.LOAD".equals(action))
        {
        	saveStatus(PlaylistStatus.LOADING);

    		String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
    		// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms.
    		long maxAgeMs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 /* 1 day */);

    		if ( (fileName != null) && (!"".equals(fileName)) )
    		{
    			Playlist p = loadPlaylist(fileName, maxAgeMs);

    			// An expander left cancelled by an earlier EXPAND in this instance also blocks
    			// publishing here.
    			if ( (!cancelled) && ( (playlistFile == null) || (!playlistFile.isCancelled()) ) && ( (expander == null) || (!expander.isCancelled()) ) )
    			{
    				if (p != null)
    				{
    					if (p != null)
    					{
    						Intent outIntent = new Intent();
	        				outIntent.setAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Set before the broadcast so receivers that call getLoadedPlaylist
	        				// see the new playlist.
	        				loadedPlaylist = p;
	        				outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
	        				sendBroadcast(outIntent);
    					}
    				}
    				else
    				{
    					// Status here is STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist set it,
    					// or still LOADING if the loader failed.
    					Intent outIntent = new Intent();
	        			outIntent.setAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	        			outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
	        			sendBroadcast(outIntent);
    				}
    			}
    			else
    			{
    				saveStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(fileName, null);
    			}
    		}
    		else
    		{
    			saveStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(fileName, null);
    		}
        }
        else if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.EXPAND".equals(action))
        {
        	saveStatus(PlaylistStatus.EXPANDING);

	        // Copied to a local so a concurrent setLoadedPlaylist cannot swap the playlist in the
	        // middle of the expansion.
	        Playlist p = loadedPlaylist;
        	if (p != null)
        	{
        		// The id is kept because p may become null before the error broadcasts below.
        		String id = p.id;
	        	// A missing extra leaves 0, which is not a valid resource id, so getStringArray
	        	// below would throw.
	        	int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	        	boolean doSave = false;
	        	// A null file name passes this test, so SAVE_AFTER_EXPANDING is still read.
	        	// savePlaylist then rejects the null name with ERROR_SAVING.
	        	if (!"".equals(fileName))
	        		doSave = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	        	if (cancelled)
	        	{
	        		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, p.id);
	            	return;
	        	}
	        	else
	        	{
	        		if (p != null)
	        		{
		            	Resources res = getResources();
		            	if (res != null)
		            	{
			            	// Stored in the field before expand runs so that CANCEL or onDestroy
			            	// can stop it part way through.
			            	expander = new Playlist.PlaylistExpander(p.id, p.name);
				        	if (expander != null)
				        	{
				        		String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descs = res.getStringArray(descsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		// Base path, artist, format and genre come from the loaded
				        		// playlist so the expanded one keeps them.
				        		Playlist.PlaylistExpander exp = expander;
				        		exp.basePath = p.basePath;
				        		exp.artist = p.artist;
				        		exp.format = p.format;
				        		exp.genre = p.genre;
				        		p = exp.expand(files, titles, descs, trackTypes).build();
				        	}
				        	else
				        		p = null;
		            	}
		            	else
		            		p = null;
	        		}
	        	}

	        	// Cancellation wins even when expand returned a playlist.
	        	if ( (expander != null) && (expander.isCancelled()) )
	        	{
	        		saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, id);
	        	}
	        	else if (p != null)
	        	{
	        		saveStatus(PlaylistStatus.EXPANDED);
    				Intent outIntent = new Intent();
	        		outIntent.setAction("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		loadedPlaylist = p;
	        		outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
	        		sendBroadcast(outIntent);
	        		// Saving starts only after the EXPANDED broadcast, and status then moves to
	        		// SAVING and then to SAVED or ERROR_SAVING.
	        		if (doSave)
	        		{
	        			savePlaylist(p, fileName);
	        		}
	        	}
	        	else
	        	{
	        		saveStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, id);
	        	}
        	}
        	else
        	{
        		// Without a loaded playlist there is nothing to expand, so the error carries no
        		// id.
        		saveStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
        	}
        }
        else if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.SAVE".equals(action))
        {
        	saveStatus(PlaylistStatus.SAVING);

   			final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
   			// Saves whatever the static playlist holds at this moment. If it is null, the result
   			// is ERROR_SAVING.
   			savePlaylist(loadedPlaylist, fileName);
        }
        else if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.CANCEL".equals(action))
        {
        	// handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while earlier work is still running. The CANCEL intent is still passed on to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            final String action = intent.getAction();	
            if ("com.ralronex.narodnamuzika.Radio192068.PlaylistManager.action.CANCEL".equals(action))
            {
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
            }
    	}

        return super.onStartCommand(intent, flags, startId);
    }
}
