/*
 * An IntentService that loads, expands and saves one shared playlist, taking LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread and reporting each outcome by broadcast. The playlist
 * sits in a static field, so a later EXPAND or SAVE, or another class, uses whatever the last LOAD
 * or EXPAND stored there. Each step is written through setStatus to SharedPreferences under
 * "STATUS", so the static helpers can check progress from any ContextWrapper. CANCEL is acted on
 * in onStartCommand, which flags and cancels the current loader or expander without waiting in the
 * queue. EXPAND needs a playlist already loaded, so LOAD must come first.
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

public class Radio192179_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND intents
	 * that this instance handles are treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; error broadcasts send its name, and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio192179_PlaylistManager()
	{
		super("Radio192179_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and its timestamp is
	 * young enough. With maxAgeMillis at one day (86,400,000), a file stamped 25 hours ago has age
	 * 90,000,000, which is STALE and returns null. A maxAgeMillis of zero or less turns the check
	 * off. A timestamp in the future gives a negative age and counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Read before load so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				
				loader.load(Radio192179_PlaylistManager.this, filename);
				
				// On cancel or failure no status is set here, so it stays at the LOADING set by
				// the caller, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;
					
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(Radio192179_PlaylistManager.this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a string
	 * that is not a constant name, but setStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192179.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Radio192179_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it puts a new loader around the playlist into the shared field, so
	 * CANCEL and onDestroy act on the save.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			// Setting SAVING before the loader is created is what makes onDestroy leave that
			// loader running.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(loadedPlaylist);
			
			if (loader != null)
			{
				try
				{
					loader.save(Radio192179_PlaylistManager.this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcast);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component straight after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192179.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}
		
	/**
	 * The STATUS extra reads the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.ERROR");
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
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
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
		// While saving, the loader is not cancelled, so a write in progress can finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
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

			if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the maximum age is one day.
				long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load returns, and it wins over any
					// playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();

								broadcast.setAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								loadedPlaylist = playlist;
								
								broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();

							broadcast.setAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING,
							// or still LOADING when the loader was cancelled or failed.
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the shared playlist, so changes made to the static field
				// during expansion do not affect this pass.
				Playlist unexpandedPlaylist = loadedPlaylist;
				
				String playlistId = null;
				
				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.id;
						
					// A missing extra leaves its resource id at 0.
					final int filesResourceArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saves only when asked and the filename is not the empty string; a null
					// filename passes this test and is turned down later in savePlaylist.
					boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = getResources();
							
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResourceArrayId);
									final String[] titles = resources.getStringArray(titlesResourceArrayId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceArrayId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceArrayId);						
									
									// The expander takes these shared properties from the playlist
									// being expanded.
									expander.basePath = unexpandedPlaylist.basePath;
									expander.genre = unexpandedPlaylist.genre;
									expander.artist = unexpandedPlaylist.artist;
									expander.format = unexpandedPlaylist.format;

									// expand receives four parallel arrays that are expected to
									// line up index by index.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}			
						}
					}
					
					// A cancelled expander gives CANCELLED_EXPANDING even if it returned a
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getLoadedPlaylist get the expanded one.
							loadedPlaylist = expandedPlaylist;
							
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSaveAfterExpanding)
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
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
								
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{			
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a running load or expansion at once; it is then still queued, and onHandleIntent ignores
		// it.
		if (intent != null && "com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping the service also leads to onDestroy, which cancels again any loader or
			// expander that is still pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
