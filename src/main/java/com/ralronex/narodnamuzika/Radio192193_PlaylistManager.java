/*
 * Runs playlist work for a radio screen as an IntentService: it loads a playlist from a file,
 * saves one to a file, or expands the current playlist from string-array resources, one queued
 * intent at a time on the worker thread. Every outcome is reported by a broadcast carrying the
 * filename, playlist id or status. Status is kept both in a volatile field and in
 * SharedPreferences, so the static helpers can read it from other components. The loaded or
 * expanded playlist sits in a static field that save and expand read, so a load or expand must
 * succeed first. Cancel intents are handled in onStartCommand, before they would queue behind
 * running work.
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

public class Radio192193_PlaylistManager extends IntentService
{
	/**
	 * Key under which setStatus stores the status enum's name and getStatus reads it back.
	 */
	public static final String STATUS_PREF = "STATUS";
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance in the process; this class sets it after a successful load or
	 * expand and reads it for save and expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * returns UNKNOWN when the preference has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192193.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(Radio192193_PlaylistManager.STATUS_PREF))
			status = PlaylistStatus.valueOf(
					prefs.getString(Radio192193_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other two checks, this reflects the last persisted status, which stays in place
	 * after the service instance is destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio192193_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio192193_PlaylistManager");
	}
	
	/**
	 * Called on the worker thread once per queued intent; the action picks load, save or expand,
	 * and the cancel action does nothing here.
	 */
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
				// Defaults to one day when the extra is absent; zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; the error broadcast then carries only
				// the status, plus the empty filename if it was non-null.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after the load returns, and any of three
					// signals counts: the flag, or a cancelled loader or expander held by this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bintent);
					}
					else //playlist != null
					{
						if(playlist != null)
						{
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist; status stays FRESH.
							setCurrentPlaylist(playlist);
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlist_id = null;
				Playlist expanded_playlist = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int track_types_res_id = 0;
				String filename = "";
				boolean save_after_expanding = false;
				
				if (playlist != null)
				{
					playlist_id = playlist.id;
					// Each resource id defaults to 0 when its extra is absent and is passed as is
					// to getStringArray.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces false; a null filename still reads the flag,
					// and savePlaylist then ends in ERROR_SAVING.
					save_after_expanding = ("".equals(filename))
						? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel already received skips the resource reads entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources res = this.getResources();
						
						if(res != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null)
							{
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] trackTypes = res.getStringArray(track_types_res_id);
								
								// Copies the source playlist's shared fields so the expanded
								// playlist keeps them.
								expander.basePath = playlist.basePath;
								expander.format = playlist.format;
								expander.genre = playlist.genre;
								expander.artist = playlist.artist;
								expanded_playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}//if(expander != null)
						}//if(res != null)
					}
					
					// Cancellation is tested first, so a cancel wins even when expand returned a
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if(expanded_playlist != null)
					{
						// The broadcast carries only the new id; receivers fetch the playlist
						// itself through getCurrentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded_playlist != null)
						{
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded_playlist);
							intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							sendBroadcast(intent);
						}
						
						// Saving then moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (save_after_expanding)
							savePlaylist(expanded_playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					// No current playlist to expand, so playlist_id is still null and the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that
	 * onHandleIntent is already running; the cancel intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					// The loader is cancelled by setting its state directly, the expander through
					// cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// The loader field is also used for saving, so a save in progress is left to finish; only
		// loader work that is pending or running is cancelled.
		if((status != PlaylistStatus.SAVING)
		&& loader != null)
		{
			if(loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			//If none of the above, leave it be.
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh; it
	 * sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the status unchanged on cancel or
	 * failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// Taken before the load so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				boolean stale = false;
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
					playlist = null;
				else
				{
					// For example, with now at 100000, a timestamp of 40000 and a max age of
					// 50000, the age is 60000 and the playlist is stale.
					long ageMillisecs = now - loader.timestamp;
					// A max age of zero or less turns off staleness checking. A timestamp in the
					// future, giving a negative age, counts as stale, for example after a clock
					// change.
					if(maxAgeMillisecs > 0)
						stale = (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
					
					if(stale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						//Get the playlist from the loader and return it as the result.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a fresh loader held in the shared field; null or empty input or an
	 * IOException ends in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					
					saved = true;
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
				}
			}
		}
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field, so callers set the failing status first; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		
		sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so getStatus in any component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192193.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
