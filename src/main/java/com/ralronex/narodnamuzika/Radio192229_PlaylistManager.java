/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome with a broadcast. Every status change is also written to private
 * SharedPreferences, so the static status helpers can report progress from any component holding a
 * ContextWrapper. The resulting playlist is kept in a static field that getPlaylist exposes and
 * that later EXPAND and SAVE requests read. CANCEL is handled in onStartCommand on the main
 * thread, before the request is queued: it sets a flag, marks the current loader and expander
 * cancelled, and stops the service.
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

public class Radio192229_PlaylistManager extends IntentService 
{
	/**
	 * Mirrors the last status given to setStatus; broadcastError reads it. It is volatile because
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so the list outlives each service instance for as long as the process lives; EXPAND
	 * and SAVE work from it.
	 */
	private static Playlist playlist;
	/**
	 * Holds the loader or expander in use so that CANCEL and onDestroy can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; it is checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	public Radio192229_PlaylistManager() 
	{
		super("Radio192229_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the preferences are untouched until the
		// first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * Returns null unless the load succeeds and is fresh enough, setting STALE, FRESH, NOT_FOUND
	 * or ERROR_LOADING on the way; a cancelled or failed loader leaves the caller's LOADING status
	 * in place.
	 */
	private Playlist loadPlaylist(String filename, long freshnessPeriod)
	{
		//this == Context
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
			try 
			{
				// Sampled before load, so the age is measured against the moment loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					//Check if file is older than allowed
					long diff = (now - loader.timestamp); 
					// A period of 0 or less turns the age check off, and a timestamp in the future
					// counts as stale. Example: with the one-day default of 86,400,000 ms, a
					// timestamp 25 hours old gives diff 90,000,000, which is over the limit, so
					// the result is STALE and null.
					if (freshnessPeriod > 0 && (diff < 0 || diff > freshnessPeriod))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException fnfe) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN when no status has been stored.
	 * valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(
						"com.ralronex.narodnamuzika.Radio192229.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()); 
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Replaces the shared list that later EXPAND and SAVE requests act on.
	 */
	static void setPlaylist(Playlist pl) 
	{
		playlist = pl;		
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename, or ERROR_SAVING on an IOException. The loader field now holds this save, which a
	 * CANCEL can reach.
	 */
	private void savePlaylist(Playlist pl, String filename) 
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{				
			setStatus(PlaylistStatus.SAVING);			
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent listIntent = new Intent();
					listIntent.setAction(
							"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_SAVED");
					listIntent.addCategory(Intent.CATEGORY_DEFAULT);
					listIntent.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
							filename);
					sendBroadcast(listIntent);
				} 
				catch (IOException ioe) 
				{			
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(
						"com.ralronex.narodnamuzika.Radio192229.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries whatever status was set last, so callers set the error status before
	 * calling this. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
				status.name());
		
		if (filename != null)
			errorIntent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
					filename);
			
		if (playlistId != null)
			errorIntent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean isExpanding = false;		
		isExpanding = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);	
		return isExpanding;
	}
	
	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the persisted status and not the
	 * instance field, so it works without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING)
		{
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING)
		{
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
	
	@Override  
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override  
	public void onDestroy() 
	{   
		// The loader is not marked cancelled while the status is SAVING, so a save in progress is
		// not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending()))
		{
			loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			//Load
			if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so status queries report LOADING while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				// Without the extra, playlists older than one day count as stale.
				final long freshnessPeriod = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					//Start
					Playlist pl = loadPlaylist(filename, freshnessPeriod);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if (pl == null)
					{
						// The STATUS extra carries whatever status loadPlaylist left, such as
						// STALE or NOT_FOUND, so receivers can tell why nothing loaded.
						Intent listIntent = new Intent();
						listIntent.setAction(
								"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						listIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						listIntent.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
								status.name());
					
						listIntent.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
								filename);
		
						sendBroadcast(listIntent);						
					}
					else if (pl != null)
					{
						Intent listIntent = new Intent();
						listIntent.setAction(
								"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_LOADED");
						listIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before sendBroadcast, so a receiver that calls getPlaylist
						// finds the new list.
						playlist = pl;
						
						listIntent.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
								filename);
					
						sendBroadcast(listIntent);
					}
				}
			}
			//Expand
			else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The shared list is snapshotted, so a setPlaylist made during the expansion does
				// not change its source.
				final Playlist currentPlaylist = playlist;
				
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					int locationsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int filenamesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");		
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save, which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist pl = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							
							if (expander != null)
							{							
								String[] locations = res.getStringArray(
										locationsResId);
								String[] filenames = res.getStringArray(
										filenamesResId);
								String[] descriptions = res.getStringArray(
										descriptionsResId);
								String[] trackTypes = res.getStringArray(
										trackTypesResId);
								
								// Copies these fields from the current list, so the expanded list
								// keeps its base path, format, genre and artist.
								expander.basePath = currentPlaylist.basePath;
								expander.format = currentPlaylist.format;
								expander.genre = currentPlaylist.genre;
								expander.artist = currentPlaylist.artist;
								
								pl = expander.expand(
										locations, filenames, descriptions, 
										trackTypes).build();						
							}
						}
					}
					
					// Checked before pl, so a cancelled expansion is reported as cancelled even if
					// build returned a list.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
							
						if (pl != null)
						{
							Intent listIntent = new Intent();
							listIntent.setAction(
									"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							listIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							playlist = pl;
							
							listIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
									pl.id);
								
							sendBroadcast(listIntent);
						}
							
						// The save runs on the same worker after the EXPANDED broadcast, moving
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(pl, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);											
					}
				}
				else
				{
					// With no playlist loaded there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//Save
			else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylist = playlist;
				final String filename = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				// savePlaylist itself handles a null playlist or filename as an error.
				savePlaylist(currentPlaylist, filename);
			}
			//Cancel
			else if ("com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.CANCEL".equals(action))
			{
				//Handled in onStartCommand
			}
		}   
	}
	
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) 
	{   
		// This runs on the main thread as soon as the intent arrives, so cancellation reaches work
		// already running on the worker. stopSelf then ends the service, and onDestroy cancels
		// anything still pending.
		if (intent != null && 
				"com.ralronex.narodnamuzika.Radio192229.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// super queues every intent for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
