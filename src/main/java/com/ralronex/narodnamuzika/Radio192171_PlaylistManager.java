/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time, and keeps the current playlist in a static field that callers read and replace through
 * getPlaylist and setPlaylist. Each step writes a PlaylistStatus to a volatile field and to
 * SharedPreferences under "STATUS", so the static getStatus helpers can report progress to other
 * components without binding. Results go out as CATEGORY_DEFAULT broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. Cancel intents are caught in
 * onStartCommand on the main thread, so they take effect while queued work is still running. An
 * expand can chain into a save when a filename and the save flag are both given.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192171_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by every instance of the service. A successful load or expand
	 * replaces it, and expand and save both read it.
	 */
	private static Playlist playlist;

	/**
	 * Written only through setStatus. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save. onStartCommand and onDestroy may set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true only by a cancel intent, and never cleared. After that, every later load or
	 * expand on this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192171.PlaylistManager.broadcast.ERROR";

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio192171_PlaylistManager() 
	{
		super("Radio192171_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Returns a playlist only when the file loads and is not stale; otherwise it returns null. A
	 * stale file sets STALE, a missing file NOT_FOUND, and an IOException ERROR_LOADING. A
	 * cancelled or failed load that throws nothing leaves the caller's LOADING status. Example:
	 * with maxage 86400000 and a timestamp taken 90000000 ms before now, the age exceeds maxage,
	 * so the result is STALE. A maxage of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist set = null;
		this.storage = new Playlist.PlaylistLoader();
		
		if (this.storage != null)
		{
			try
			{
				// The clock is read before the load, so the time spent loading does not count
				// toward the age.
				long  now= System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled())
				{
					if (!storage.hasFailed())
					{
						long age = now - storage.timestamp;
						// A negative age means the stored timestamp is later than now, and it is
						// treated as stale.
						if (maxage > 0 && (age < 0 || age > maxage)) setStatus(PlaylistStatus.STALE);
						else
						{
							set = this.storage.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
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
		return set;
	}
	
	/**
	 * Reads the status persisted by setStatus, which stores name(), so valueOf maps it back to the
	 * constant. It returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192171.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setPlaylist(Playlist list)
	{
		playlist = list;
	}

	/**
	 * A null list, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException during the write ends the same way.
	 */
	private void savePlaylist(Playlist list, String filename)
	{
		if (list != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.storage = new Playlist.PlaylistLoader(list);
			if (this.storage == null) return;
			try
			{
				this.storage.save(Radio192171_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// saving failed - filename is invalid or error writing file
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a later getStatus from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192171.PlaylistManager", MODE_PRIVATE);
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
	 * The status extra is taken from this.status, so callers must set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted value, so they report the last status written even when no
	 * instance of the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING. In every other case a running or
		// pending loader is marked CANCELLED, and a running or pending expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.storage != null)
			if (this.storage.isRunning() || this.storage.isPending())
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (this.expander != null)
			if (this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86400000 ms. The product fits in an int before it
				// is widened to long.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);	// max age of playlist in millisecs; default is 24 hours
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedSet = loadPlaylist(filename, max_age);

					// A cancellation from any source wins over the result. Even a successfully
					// loaded playlist is then discarded and reported as CANCELLED_LOADING.
					if (!this.cancelled && (this.storage == null || !this.storage.isCancelled()) && 
								(this.expander == null || !this.expander.isCancelled()))
					{
						if (loadedSet != null)
						{
							if (loadedSet != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = loadedSet;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed quietly.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean savePlaylistAfterExpanding = false;
				String filename = "";
				Playlist expanded = null;

				Playlist set = this.playlist;

				if (set == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = set.id;
					
					// Any missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The assignment also stores the filename for the later save. "list" with the
					// flag set gives true, and "" gives false. A missing filename is null, so
					// !"".equals(null) is true and only the flag decides; savePlaylist then
					// rejects the null name with ERROR_SAVING.
					savePlaylistAfterExpanding = 
							!"".equals(filename = intent.getStringExtra(EXTRA_FILENAME))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;

					// The cancel check comes before any resource arrays are read or the expander
					// is built.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, set.id);
						return;
					}
					else if (set != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it during expand().
							this.expander = new Playlist.PlaylistExpander(set.id, set.name);
							if (this.expander != null)
							{
								String[] filesList = resources.getStringArray(filesResId);
								String[] titlesList = resources.getStringArray(titlesResId);
								String[] descriptionsList = resources.getStringArray(descriptionsResId);
								String[] trackTypesList = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist inherits these attributes from the current
								// playlist.
								this.expander.artist = set.artist;
								this.expander.basePath = set.basePath;
								this.expander.format = set.format;
								this.expander.genre = set.genre;
								
								expanded = this.expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							}	
						}
					}

					// A cancelled expander is reported as a cancellation even if it returned a
					// playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the optional
							// save, so a later ACTION_SAVE writes the expanded version.
							playlist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}

						//	only save playlist if expand successful
						
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, but only when the list and filename are usable.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
				savePlaylist(this.playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the current loader
	 * or expander while the worker is busy. The cancel intent still goes to super and reaches
	 * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.storage != null) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
