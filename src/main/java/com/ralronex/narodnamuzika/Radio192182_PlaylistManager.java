/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field, and reports each outcome as a broadcast. Each
 * phase writes a PlaylistStatus both to a volatile field and to a private SharedPreferences entry.
 * The static status helpers read that entry, so other components can poll progress. LOAD reads a
 * file and makes it current if it is young enough. EXPAND needs a current playlist, builds a new
 * one from four string-array resources, and may then save it. SAVE writes the current playlist. A
 * CANCEL intent is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after loading and after expanding.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192182_PlaylistManager extends IntentService
{
	/**
	 * Last status set by setStatus. It is volatile so that broadcasts and onDestroy see what the
	 * worker wrote. The static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * The current loader and expander are held in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Process-wide current playlist, shared by every instance of this service. LOAD and EXPAND
	 * replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio192182_PlaylistManager()
	{
		super("Radio192182_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load ends without cancellation or failure and the file is
	 * young enough; otherwise it returns null. A cancelled or failed load that throws nothing
	 * leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pls = null;
		loader = new PlaylistLoader();
		
		try
		{
			if (loader != null)
			{
				// The clock is read before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					// A maxAge of zero or less accepts any age. For example, with the one-day
					// default (86,400,000 ms), a file stamped 90,000,000 ms earlier is STALE and
					// null is returned. A timestamp in the future, which gives a negative age, is
					// STALE too.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						pls = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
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

		return pls;
	}
	
	/**
	 * Reads the status stored by setStatus and gives UNKNOWN when none was stored. It needs only a
	 * context, so it works outside the service. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192182.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			if (s != null)
			{
				ret = PlaylistStatus.valueOf(s);
			}
		}
		
		return ret;
	}

	static void setPlaylist(Playlist pls)
	{
		currentPlaylist = pls;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pls, String filename)
	{
		if ((pls != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pls);
			
			try
			{
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here skips the error handling below, which every other path
					// reaches.
					return;
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192182.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers set the status first. Filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from outside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled unless a save is in progress; a running or pending
		// expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and
		// SAVE never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and never becomes current.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (pl != null)
						{
							if (pl != null)
							{
								Intent iLoaded = new Intent();
								iLoaded.setAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_LOADED");
								iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								setPlaylist(pl);
								iLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(iLoaded);
							}
						}
						else
						{
							// The STATUS extra tells why no playlist came back, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent iNotLoaded = new Intent();
							iNotLoaded.setAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							iNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							iNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(iNotLoaded);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpand = false;
				Playlist playlist = null;
				Playlist pls = getPlaylist();
				
				if (pls != null)
				{
					// The source id is kept so that error broadcasts after expansion still name
					// the playlist being expanded.
					final String plsId = pls.id;
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// Saving after expansion needs both the flag extra and a non-empty filename.
					if ((!"".equals(filename)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpand = true;
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls.id);
						return;
					}
					else if (pls != null)
					{
						Resources h192Resources = getResources();
						
						if (h192Resources != null)
						{
							expander = new PlaylistExpander(pls.id, pls.name);

							if (expander != null)
							{
								String[] files = h192Resources.getStringArray(filesResId);
								String[] titles = h192Resources.getStringArray(titlesResId);
								String[] descs = h192Resources.getStringArray(descsResId);
								String[] trackTypes = h192Resources.getStringArray(trackTypesResId);
								// The source playlist's details are carried over so the expanded
								// playlist keeps those of the one it replaces.
								expander.basePath = pls.basePath;
								expander.format = pls.format;
								expander.genre = pls.genre;
								expander.artist = pls.artist;
								playlist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence, and a playlist that was already built is then
					// discarded.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plsId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent iExpanded = new Intent();
							iExpanded.setAction("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is made current before the broadcast, so receivers
							// that call getPlaylist see it.
							setPlaylist(playlist);
							iExpanded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(iExpanded);
						}
						
						if (saveAfterExpand)
						{
							// savePlaylist sets SAVING and sends its own success or error
							// broadcast.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plsId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.SAVE".equals(action))
			{
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may still be busy, so the cancel takes
		// effect at once instead of waiting in the queue.
		if ((intent != null) && "com.ralronex.narodnamuzika.Radio192182.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}

		// super still queues CANCEL intents, and onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
