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
 * @file  Radio192210_PlaylistManager.java
 * @brief PlaylistManager service class used to load, expand and save a Playlist.
 */
public class Radio192210_PlaylistManager extends IntentService
{
	/**
	 * Currently used Playlist. For internal use only.
	 *
	 * This is a static variable of the service, so no instance of the service is needed to access it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last known playlist status. It is persisted between executions using shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used to manage playlist file loading / saving operations.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	
	/**
	 * Used to manage playlist expansion operations (from Android resources).
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set when a cancel action is received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the last known status of the playlist. The status is persisted by the service by using shared
	 * preferences.
	 * @param ctx		An instance of the ContextWrapper class, used to access the shared preferences.
	 * @return			The playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// Falls back to UNKNOWN when no status has been persisted yet, e.g. on the first run
		// before any action was handled.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192210.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			value = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return value;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last action run by any instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		// EXPANDING counts as loading as well, because an expand may be followed by a save of the
		// new playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		// EXPANDING also counts as saving, since the expand action may save its result when
		// SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist being currently manipulated by the service. This is a static method and can be used with 
	 * Radio192210_PlaylistManager.getCurrentPlaylist to access a reference to the current playlist without
	 * the need to hold an actual instance of the PlaylistManager service. Note that this method maybe returns a
	 * null reference. 
	 * @return The last playlist that was loaded, expanded, or set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio192210_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Sets the currently used playlist.
	 * @param pl	The currently used playlist.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		Radio192210_PlaylistManager.currentPlaylist = pl;
	}
	
	/**
	 * Creates a IntentService instance to be used for playlist management purposes. See the Context.startService method. In the clients,
	 * one can construct an Intent with either action=Radio192210.PlaylistManager.action.LOAD, EXPAND or SAVE to use this service. 
	 * See the *onHandleIntent* method for more info. Also it is possible to send a *Radio192210.PlaylistManager.action.CANCEL*
	 * intent to cancel any operation in progress.
	 */
	public Radio192210_PlaylistManager()
	{
		// The class name is used as the worker thread name.
		super("Radio192210_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so that an in-progress write is not cut short
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileStore != null)
		{
			if (fileStore.isRunning() || fileStore.isPending())
			{
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
		
	/**
	 * Implements playlist management operations, which can be used to load, save, and expand playlists.
	 * Each operation sends a status Intent in response. There are the following possible actions from the client:
	 * 
	 *  (1) action=Radio192210.PlaylistManager.action.LOAD
	 * 			Used to load a playlist from a previously saved file.
	 * 		Extras:
	 * 		  *PlaylistManager.extra.FILENAME*:	Mandatory extra holding the name of the file to be loaded.
	 * 		  *PlaylistManager.extra.MAX_AGE_MILLISECS*:	Optional extra holding the maximum playlist file age (in milliseconds) so that
	 * 					no playlist is loaded if the file is too old. By default 24 hours.
	 * 		Status intents that may be sent in response:
	 * 			Radio192210.PlaylistManager.broadcast.PLAYLIST_LOADED:
	 * 				Sent if the playlist was successfully loaded, and has as extras:
	 * 				  *PlaylistManager.extra.FILENAME*:	having as value the name of the file from which the playlist was loaded.
	 * 			Radio192210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED:
	 * 				Sent if no playlist was loaded, e.g. the file was not found or was too old.
	 * 				  *PlaylistManager.extra.STATUS*:		Holds the final playlist status.
	 * 				  *PlaylistManager.extra.FILENAME*:	The file from which the loading operation was attempted.
	 * 			Radio192210.PlaylistManager.broadcast.ERROR:
	 * 				Sent if no file name was given or the loading was cancelled.
	 * 				  *PlaylistManager.extra.STATUS*:		Holds the final playlist status.
	 * 				  *PlaylistManager.extra.FILENAME*:	The file from which the loading operation was attempted.
	 * 			
	 * (2) action=Radio192210.PlaylistManager.action.EXPAND
	 * 		Used to build a playlist from the resource string arrays whose ids are specified as extras. It uses the current playlist to get the id,
	 * 		name, URL prefix, etc, e.g. any info that should be propagated to the new playlist.
	 * 		Extras:
	 * 		  *PlaylistManager.extra.FILES_RES_ID*:		  resource id of the stream names.
	 * 		  *PlaylistManager.extra.TITLES_RES_ID*:		  resource id of the stream titles.
	 * 		  *PlaylistManager.extra.DESCRIPTIONS_RES_ID*:  resource id of the stream descriptions.
	 * 		  *PlaylistManager.extra.TRACK_TYPES_RES_ID*:	  resource id of the track types.
	 * 		  *PlaylistManager.extra.FILENAME*:			  name of a file where the new playlist should be saved.
	 * 		  *PlaylistManager.extra.SAVE_AFTER_EXPANDING*:  tells if the playlist should be saved after it's expanded.
	 * 		Status intents that may be sent in response:
	 * 			Radio192210.PlaylistManager.broadcast.PLAYLIST_EXPANDED:
	 * 				Sent if the playlist was successfully expanded, and has as extras:
	 * 				  *PlaylistManager.extra.PLAYLIST_ID*:	having as value the id of the playlist which was expanded.
	 * 			Radio192210.PlaylistManager.broadcast.ERROR: 
	 * 				Sent on any error condition or on cancellation.
	 * 				  *PlaylistManager.extra.STATUS*:		Holds the final playlist status.
	 * 				  *PlaylistManager.extra.PLAYLIST_ID*:	Holds the ID of the playlist that was expanded.
	 * (3) action=Radio192210.PlaylistManager.action.SAVE
	 * 		Used to save the current playlist to a file.
	 * 		Extras:
	 * 		  *PlaylistManager.extra.FILENAME*:	mandatory extra holding the file name where the playlist should be saved.
	 * 		Status intents that may be sent in response:
	 * 			Radio192210.PlaylistManager.broadcast.PLAYLIST_SAVED:
	 * 				Sent if the playlist was saved.
	 * 				  *PlaylistManager.extra.FILENAME*	Event filename extra, whose value is the same as in the request.
	 * 			Radio192210.PlaylistManager.broadcast.ERROR:
	 * 				Sent on any error condition.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Gets the requested action.
			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.LOAD".equals(action))
			{
				// The status is persisted before any work starts, so readers of getStatus see
				// LOADING while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours (24 * 60 * 60 * 1000).
				final long   maxAge   = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Intent broadcast;
				
				// Checks if a filename was given.
				if (filename != null && !"".equals(filename))
				{	

					Playlist pl = loadPlaylist(filename, maxAge);
					// A cancel may arrive through onStartCommand while loadPlaylist blocks; both
					// the flag and the loader state are checked before any result is published.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						if (pl != null)
						{
							if (pl	!= null)
							{
								broadcast = new Intent();
		
								broadcast.setAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Copies the reference to the Playlist variable
								Radio192210_PlaylistManager.currentPlaylist = pl;
								
								broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(broadcast);
							}
						}
						else
						{
							broadcast = new Intent();
	
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// status at this point holds the outcome set by loadPlaylist, e.g.
							// STALE or NOT_FOUND, so the receiver can tell why nothing was loaded.
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					// No filename, or empty filename specified. So just send an error back.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist pl = null;
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot swap the input in the middle of the expansion.
				Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist != null)
				{
					
					// Keeps the id of the input playlist for the error broadcasts.
					final String playlistID = inputPlaylist.id;
					
					// A missing extra yields id 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesResId        = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId       = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId   = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// Extras for the saving operation.
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"); 
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					
					// The cancelled flag stays set for this service instance, so every later
					// action handled by the same instance is treated as cancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null)
					{
						Resources resources = Radio192210_PlaylistManager.this.getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
		
							if (expander != null)
							{
								String[] fileNames    = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes   = resources.getStringArray(trackTypesResId);
								
								// Copies some relevant info from the inputPlaylist to the expander. The id and name are already set by the above constructor.
								expander.basePath  = inputPlaylist.basePath;
								
								expander.format      = inputPlaylist.format;
								expander.genre       = inputPlaylist.genre;
								expander.artist      = inputPlaylist.artist;
								
								// Note that this is a synchronous (blocking) call
								pl = expander.expand(fileNames, titles, descriptions, trackTypes)
										     .build();
							}
						}
					}
					
					// The cancel check comes before the null check so that a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
					}
					else if (pl == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistID);
					}
					else
					{
						// On success

						setStatus(PlaylistStatus.EXPANDED);
						
						if (pl != null)
						{
							Intent broadcast;
							broadcast = new Intent();

							broadcast.setAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Copies the reference to the Playlist variable
							Radio192210_PlaylistManager.currentPlaylist = pl;
							
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							// The save runs in the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					}
				}
				else
				{
					// currentPlaylist == null
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; setting it here as well keeps the status
				// current even when the save is rejected at once.
				setStatus(PlaylistStatus.SAVING);
				
				// Will save the current playlist (most likely the latest one between loaded and/or expanded.)
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.CANCEL".equals(action))
			{
				// Everything is handled in onStartCommand, that is called prior to onHandleIntent.
			}
		}
	}
	
	/**
	 * This method runs on the main thread while onHandleIntent blocks the worker thread, so a
	 * CANCEL intent can reach the running loader or expander here; it would otherwise wait in the
	 * queue until they finish.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// volatile fields let the worker thread see this flag and these references without
				// any further locking.
				cancelled = true;
				
				// Cancels the loader and the expander, if any.
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf ends the service, and onDestroy cancels any loader or expander that is
				// still active.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the playlist from a previously saved file.
	 * @param filename	The file from which the playlist will be loaded.
	 * @param maxAge	The maximum file age (in millisecs) to consider the file valid. If the file was older than that then null will be returned.
	 * @return			If successful, returns a reference to the loaded Playlist; otherwise returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		long now;
		
		Playlist pl = null;
		
		// The field is replaced so that onStartCommand and onDestroy can cancel the current load.
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore != null)
		{
			try
			{
				now = System.currentTimeMillis();
				
				fileStore.load(Radio192210_PlaylistManager.this, filename);
				
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					// Checks if the loaded file is not older than maxAge
					
					long fileAge = now - fileStore.timestamp;
					
					// A maxAge of 0 or less turns the age check off. A negative age, meaning a
					// file time in the future, is treated as stale. Example: with maxAge =
					// 86400000, a file written 25 hours ago has fileAge = 90000000 and is stale.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Reads the loaded playlist (or null)
						pl = fileStore.getPlaylist(Radio192210_PlaylistManager.this);
						
						// FRESH is set even when read returns null, so a null playlist is sent as
						// PLAYLIST_NOT_LOADED carrying the status FRESH.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Saves the specified Playlist to a file and broadcasts the result.
	 * @param pl		The playlist to be saved.
	 * @param filename	The file where the playlist will be saved.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		Intent broadcast;

		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The field is replaced here too, so a later cancel or onDestroy acts on this saving
			// loader. onDestroy leaves it running while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(pl);
			
			if (fileStore == null)
			{
				return;
			}
			
			try
			{
				fileStore.save(Radio192210_PlaylistManager.this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Now sends the broadcast.
				broadcast = new Intent();
				
				broadcast.setAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				
				Radio192210_PlaylistManager.this.sendBroadcast(broadcast);
				
				// The return skips the error path below, which is reached only on invalid
				// arguments or an IOException.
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
	 * Sets the playlist status and saves it to the shared preferences.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		// The field is updated first, so broadcastError reports this value even if it cannot be
		// persisted.
		status = newValue;
		
		preferences = Radio192210_PlaylistManager.this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192210.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null)
		{
			editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newValue.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// IntentService worker thread and the value is persisted before the broadcast.
				editor.commit();
			}
		}
		
		return;
	}
	
	/**
	 * Broadcasts an error intent holding the current status and, if given, the file name and playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction("com.ralronex.narodnamuzika.Radio192210.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
}
