/*
 * Runs as a background queue that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it back, reporting each outcome by broadcast intent.
 * onStartCommand runs on the main thread and handles CANCEL at once. onHandleIntent handles LOAD,
 * EXPAND and SAVE one intent at a time on the worker thread, and the volatile fields carry cancel
 * requests between the two threads. The static currentPlaylist holds the playlist that LOAD and
 * EXPAND produce and that SAVE writes. Each step's PlaylistStatus is kept in a field and persisted
 * to SharedPreferences, so other components can poll it through the static helpers.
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

public class Radio192129_PlaylistManager extends IntentService 
{
	/**
	 * Shared across the process rather than held per service instance: a successful LOAD or EXPAND
	 * sets it, as does setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, may mark this loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND paths, so a later step reports a
	 * cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to writeStatus; broadcastError and the not-loaded broadcast send its
	 * name, so the status must be written before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio192129_PlaylistManager()
	{
		super("Radio192129_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when loading neither fails nor is cancelled and the file is fresh
	 * enough; every other outcome returns null, with STALE, NOT_FOUND or ERROR_LOADING written
	 * where the code sets one.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
				{
					// the playlistLoader was cancelled or an error while loading occured
				}
				else
				{
					// Age of the saved playlist in milliseconds. With the default maxAge of one
					// day (86,400,000 ms), a file saved 25 hours ago gives 90,000,000 and counts
					// as stale; a negative age, from a timestamp later than now, is stale too.
					long duration = currentTime - this.playlistLoader.timestamp;
					// A maxAge of zero or less turns the age check off.
					if(maxAge>0 && (duration<0 || duration>maxAge))
					{
						// the playlist is stale
						writeStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = this.playlistLoader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before the general IOException, which FileNotFoundException extends, so a
				// missing file gets its own status.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Lets any component query the last status without binding to the service; returns UNKNOWN
	 * while no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192129.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * On success writes SAVING then SAVED and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING and an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist==null || filename==null || "".equals(filename))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		writeStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(this.playlistLoader != null)
		{
			try
			{
				this.playlistLoader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
		    	intent.setAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		    	sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Updates the field and the stored value together; commit() writes synchronously, so a
	 * readStatus right after this call already sees the new status.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.Radio192129.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(settings != null && (editor = settings.edit()) != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	/**
	 * One ERROR broadcast serves all failures; receivers tell them apart by the STATUS extra, and
	 * the filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null)
		{
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers answer from the persisted status, so they report whatever status was last
	 * written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while a save is in progress; otherwise it is marked cancelled
		// only if it is still running or pending.
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.playlistLoader != null)
			{
				if(this.playlistLoader.isRunning() || this.playlistLoader.isPending())
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(this.playlistExpander != null)
		{
			if(this.playlistExpander.isRunning() || this.playlistExpander.isPending())
			{
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			boolean saveExpandedPlaylist;
			final String action = intent.getAction();
			// LOAD needs a non-empty FILENAME extra; MAX_AGE_MILLISECS defaults to one day.
			if("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.LOAD".equals(action))
			{
				writeStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxPlaylistAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				if(filename != null && !"".equals(filename))
				{
			    	result = loadPlaylist(filename, maxPlaylistAge);
					// A cancel can arrive through onStartCommand while loadPlaylist runs, so the
					// flag and both workers are checked after it returns.
					if(cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(result != null)
						{
					    	if(result != null)
					    	{
					    		Intent broadcastIntent = new Intent();
					        	broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The loaded playlist becomes the shared current playlist before
					        	// receivers are told.
					        	currentPlaylist = result;
					        	broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					        	sendBroadcast(broadcastIntent);
					    	}
					    }
						else
						{
					    	// Loading ended without a playlist, for example because the file is
					    	// stale or not found; the STATUS extra carries the status last
					    	// written.
					    	Intent intent2 = new Intent();
					    	intent2.setAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    	intent2.addCategory(Intent.CATEGORY_DEFAULT);
					    	intent2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					    	intent2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					    	sendBroadcast(intent2);
						}
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
		    }
			else if("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND rebuilds the current playlist from four string-array resources whose ids
				// come in the intent extras; with no current playlist it fails at once with
				// ERROR_EXPANDING.
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				String playlistID;
				Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					playlistID = playlist.id;
				    int filesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				    int namesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int shoutcastsID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int typesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				    saveExpandedPlaylist = false;
				    // A save after expanding is requested only when the FILENAME extra is not the
				    // empty string; savePlaylist still rejects a null filename with ERROR_SAVING.
				    if(! "".equals(filename))
				    {
				    	saveExpandedPlaylist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				    }
				    // A cancel received before expansion starts ends the intent here, before any
				    // resources are read.
				    if(cancelled)
				    {
				    	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlist.id);
				    	return;
				    }
				    else if(playlist != null)
				    {
				    	Resources resources = getResources();
				    	if(resources != null)
				    	{
				    		this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    		if(this.playlistExpander != null)
				    		{
				    			String[] filenames = resources.getStringArray(filesID);
				    			String[] names = resources.getStringArray(namesID);
				    			String[] shoutcasts = resources.getStringArray(shoutcastsID);
				    			String[] types = resources.getStringArray(typesID);
				    			// The constructor takes only id and name, so the remaining
				    			// playlist fields are copied over for the built playlist to keep
				    			// them.
				    			this.playlistExpander.artist = playlist.artist;
				    			this.playlistExpander.genre = playlist.genre;
				    			this.playlistExpander.format = playlist.format;
				    			this.playlistExpander.basePath = playlist.basePath;
				    			result = this.playlistExpander.expand(filenames, names, shoutcasts, types).build();
				    		}
				    	}
				    }
				    // Checked after expand returns because onStartCommand or onDestroy can cancel
				    // the expander while it runs.
				    if(this.playlistExpander != null && this.playlistExpander.isCancelled())
				    {
				    	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistID);
				    }
				    else
				    {
				    	if(result != null)
				    	{
				    		writeStatus(PlaylistStatus.EXPANDED);
				    		if(result != null)
				    	    {
				    			Intent broadcastIntent = new Intent();
				    	    	broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    	currentPlaylist = result;
				    	    	broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", result.id);
				    	    	sendBroadcast(broadcastIntent);
				    	    }
				    		// The save comes after the EXPANDED broadcast, so receivers learn of
				    		// the expanded playlist before SAVING and SAVED are written.
				    		if(saveExpandedPlaylist)
				    		{
				    			savePlaylist(result, filename);
				    		}
				    	}
				    	else
				    	{
				    		writeStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistID);
				    	}
				    }
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    }
			else if("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes the shared current playlist; if that playlist or the filename is
				// null, savePlaylist ends in ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		    }
			else if("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.CANCEL".equals(action))
	        {
				// cancelling is handled in onStartCommand
	        }
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
	 * while onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192129.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if(this.playlistLoader != null)
				{
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
