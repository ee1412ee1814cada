/*
 * Runs as a background IntentService that loads, expands and saves a Playlist, driven by LOAD,
 * EXPAND, SAVE and CANCEL intent actions that are handled one at a time on its worker thread. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static getStatus and is… helpers without binding to the
 * service. Outcomes go out as broadcasts, and a loaded or expanded playlist is published in the
 * static currentPlaylist. CANCEL is caught in onStartCommand on the main thread so it can flag the
 * loader or expander while onHandleIntent is still busy.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192042_PlaylistManager
extends IntentService
{
	/**
	 * Loader or saver for the current load or save; it is replaced on each one and volatile
	 * because the main thread changes its state from onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	
	/**
	 * Created by each EXPAND request and cancelled from CANCEL or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; it is checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance; it is replaced only after a successful load or
	 * expand, so on failure the previous playlist stays.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio192042_PlaylistManager()
	{
		super("Radio192042_PlaylistManager");
    }

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns a playlist only when the load finishes uncancelled and unfailed and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the caller's LOADING if the loader was cancelled or failed without throwing. Example:
	 * maxAge 86,400,000 (one day) and a loader timestamp 90,000,000 ms before the start gives
	 * STALE and null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when this load began.
				long timestamp = System.currentTimeMillis();
				fileStore.load(this, fileName);
				if (!fileStore.isCancelled() && 
						!fileStore.hasFailed())
				{
					// A negative age, meaning the loader's timestamp is later than the start time,
					// is also treated as stale when maxAge is positive.
					long fileAge = timestamp - fileStore.timestamp;
					// a non-positive maxAge accepts a file of any age
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException x)
			{
		    	setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			catch (IOException x)
			{
				x.printStackTrace();
				
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	

	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when the key is absent; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences pref = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192042.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	
	
	/**
	 * A null playlist or a null or empty file name skips the save and reports ERROR_SAVING;
	 * success sets SAVED and broadcasts PLAYLIST_SAVED with the file name; an IOException falls
	 * through to the error path.
	 */
	private void savePlaylist(final Playlist playlist, String fileName)
	{
		if (playlist != null && 
			fileName != null && !"".equals(fileName))
		{
			// The status is SAVING while the save runs, which stops onDestroy from cancelling the
			// loader mid-write.
			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(i);
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}
		// if we're not returned by now then this was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	
    /**
     * Updates the field first, then persists the value with commit, which writes synchronously so
     * a getStatus call sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		SharedPreferences pref = getSharedPreferences("com.ralronex.narodnamuzika.Radio192042.PlaylistManager", MODE_PRIVATE);
    	if (pref != null)
    	{
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries the current status name, so callers set the error status first; the
     * file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
		Intent i = new Intent();
		i.setAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
    }

    
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load or an expand is marked in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean is = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			is = true;
		}
		return is;
	}
	
	/**
	 * True while a save or an expand is marked in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean is = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			is = true;
		}
		return is;
	}
	
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * Cancels a pending or running load by setting the loader's state directly, but not while the
	 * status is SAVING, so a save in progress is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING &&
			fileStore != null && 
			(fileStore.isPending() || fileStore.isRunning()))
		{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once; the
	 * intent still goes to super and is then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or a negative value turns off the age check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
		
					// first check if canceled
					if (!cancelled && 
						(fileStore == null || !fileStore.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
							// or still LOADING if the loader failed without throwing.
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					// A missing or empty file name is reported as a load error without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = currentPlaylist;		// save this in case there are errors
				if (originalPlaylist != null)
				{
					String originalId = originalPlaylist.id;
					// All four ids must name string-array resources, because getStringArray is
					// called on each of them.
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a null name passes this check but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// if cancelled, skip the expanding
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// The expander takes the id and name of the original playlist, and its
							// other fields are copied below, so the expanded playlist keeps the
							// same identity.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] typesStr = res.getStringArray(typesResId);
								// Set options on expander, then do the expand
								expander.basePath = originalPlaylist.basePath;
								expander.artist = originalPlaylist.artist;
								expander.format = originalPlaylist.format;
								expander.genre = originalPlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, typesStr).build();
							}
						}
					}
					
					// Checked after expand because a CANCEL that arrives mid-expand cancels the
					// expander from the main thread.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);		// wouldn't be here unless playlist was expanded; set status accordingly
						
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so errors leave
							// the original in place.
							currentPlaylist = playlist;
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
	
						if (saveAfterExpanding)
						{
							// Saving follows the expanded broadcast, so the status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, originalId);
					}
				}
				else
				{
					// if original playlist was null, something went wrong
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.SAVE".equals(action))
			{
				// Set before the call so that pollers see SAVING even when savePlaylist rejects a
				// null playlist or name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192042.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
}
