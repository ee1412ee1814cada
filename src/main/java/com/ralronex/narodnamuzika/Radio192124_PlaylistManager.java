/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. The loaded or expanded playlist is kept in the
 * static currentPlaylist, so expand and save requests work only after a load or setCurrentPlaylist
 * has filled it. After construction, every status change goes through setStatus, which also writes
 * it to shared preferences so the static status helpers can read it without a service instance. A
 * CANCEL intent is handled in onStartCommand on the main thread and sets the volatile fields that
 * the worker checks between steps.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192124_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives the service instance. It is written only by setCurrentPlaylist or
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	// used for loading as well as saving
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The status fields are volatile because the worker thread writes them, while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Starts false for each service instance and is set only by a CANCEL intent in onStartCommand;
	 * nothing shown clears it.
	 */
	private volatile boolean cancelled;
	
	
	public Radio192124_PlaylistManager() {
		super("Radio192124_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the playlist only when the file loads and its timestamp is within oldestAllowed ms
	 * of now; otherwise it returns null. Example: a limit of 86400000 and a file stamped 2 hours
	 * ago gives age 7200000, which is within the limit, so FRESH. A negative age, from a timestamp
	 * later than now, counts as STALE. A limit of zero or less turns expiry off. When the loader
	 * is cancelled or fails, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(
			String filePathname,
			long oldestAllowed)
	{
		Playlist ret = null;
		// Kept in a field so that onDestroy and a CANCEL can mark this load cancelled while it
		// runs.
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler == null) return ret;
		try {
			// Taken before loading, so the time spent reading the file does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			fileHandler.load(this, filePathname);
			if (fileHandler.isCancelled() ||
					fileHandler.hasFailed())
			{
				// cancelled or failed, don't set status here
				return ret;
			} 
			long age = now - fileHandler.timestamp;
			if ((oldestAllowed <= 0) ||
					((age >= 0) && (age <= oldestAllowed)))
			{
				// Playlist file either does not expire or is fresh enough!
				// Load it...
				ret = fileHandler.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf would throw on a string that is not
	 * a constant name, but setStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// read persisted status from shared prefs
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192124.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, or a null or empty path, takes the same route as an IOException:
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filePathname)
	{
		if ((playlist != null) &&
				(filePathname != null) &&
				(!"".equals(filePathname)))
		{
			// save playlist
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filePathname);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePathname);
					sendBroadcast(playlistSavedIntent);
					// Returns early so the error path below runs only on failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// whoops!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePathname, null);
	}

	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value before
	 * any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// persist status in shared prefs
		SharedPreferences prefs = this.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192124.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * The STATUS extra carries the current status field, so callers set the error status first and
	 * broadcast after.
	 */
	private void broadcastError(String filePathname, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filePathname != null) {
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePathname);
		}
		if (id != null) {
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(errorIntent);
	}

	
	/**
	 * These helpers read the persisted value, not a live instance, so they work from any
	 * ContextWrapper even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( 
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING) );		
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( 
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING) );		
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left running. Only a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(fileHandler != null) &&
				((fileHandler.isPending()) || (fileHandler.isRunning())))
		{
			// cancel any file operations
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				((expander.isPending()) || (expander.isRunning())))
		{
			// cancel any playlist expansions
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			
			// get intent action
			final String action = intent.getAction();
			
			// LOAD: when the MAX_AGE extra is missing, a playlist older than one day is treated as
			// stale.
			if ("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.action.LOAD".equals(action)) {
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				
				// get file name
				String filePathname = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				// get oldest allowed, in millisecs,
				// playlist is still considered ok (fresh)
				long oldestAllowed =
					intent.getLongExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS
							);
				 
				Playlist playlist = null;
				if ((filePathname != null) && (!"".equals(filePathname))) {
					// load playlist
					playlist = loadPlaylist(filePathname, oldestAllowed);				
				} else {
					// whoops, no filename!
					// send error, quit
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePathname, null);
					return;
				}
				
				// cancelled?
				if (	(cancelled) ||
						((fileHandler != null) && ((fileHandler.isCancelled()))) ||
						((expander != null) && (expander.isCancelled())) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePathname, null);
					return;
				}
				
				// The status stays FRESH as set in loadPlaylist. currentPlaylist is replaced
				// before the broadcast, so receivers that call getCurrentPlaylist get the new one.
				if (playlist != null) {
					// broadcast playlist loaded (with filename)
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePathname);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// send error
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why there is no playlist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader failed or was cancelled without setting a
					// status.
					playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePathname);
					sendBroadcast(playlistNotLoadedIntent);
				}
			
			} else if ("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.action.EXPAND".equals(action)) {
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// get current playlist
				Playlist playlist = currentPlaylist;
				// The id is captured before playlist is replaced by the expanded copy, so the
				// error broadcasts name the source playlist.
				String id = null;
				
				String[] fileArray = null;
				String[] titleArray = null;
				String[] descArray = null;
				String[] typeArray = null;
				if (playlist != null) {
					id = playlist.id;
					
					// get params
					int filesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					// Each of the four resource ids must name a string-array resource; they
					// default to 0 when absent.
					String filePathname = intent.getStringExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty path turns saving off. A null path with the flag set still calls
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filePathname)) &&
						(intent.getBooleanExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
								));
					
					// Checked before any resources are read, so a CANCEL that has already arrived
					// skips the expansion entirely.
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// expand playlist
					Resources r = null;
					if (playlist != null) {
						r = getResources();
					}
					if (r != null) {					
						// Stored in a field so that CANCEL and onDestroy can reach it. The
						// expanded playlist takes the source's id, name, basePath, artist, format
						// and genre.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							fileArray = r.getStringArray(filesResId);
							titleArray = r.getStringArray(titlesResId);
							descArray = r.getStringArray(descriptionsResId);
							typeArray = r.getStringArray(trackTypesResId);
							expander.basePath = playlist.basePath;
							expander.artist = playlist.artist;
							expander.format = playlist.format;
							expander.genre = playlist.genre;
							
							// get expanded playlist
							playlist = expander
								.expand(fileArray, titleArray, descArray, typeArray)
								.build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					
					// cancelled?
					if (	(expander != null) &&
							(expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
										
					// currentPlaylist becomes the expanded playlist before the broadcast. An
					// optional save then moves the status on to SAVED or ERROR_SAVING.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast playlist expanded
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filePathname);
						}
					} else {
						// something went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// whoops, currentPlaylist is null!
					// send error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			} else if ("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.action.SAVE".equals(action)) {
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if it is null, the result is
				// ERROR_SAVING.
				String filePathname = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filePathname);
				return;
			} else if ("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel all processing
				// (actual cancellation is done in onStartCommand())
			}
		}
		
	}

	
	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued for
	 * onHandleIntent, so a CANCEL reaches the work already running. The CANCEL intent itself is
	 * still queued and does nothing when it is handled there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// get intent action
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192124.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel all processing
				cancelled = true;
				if (fileHandler != null) {
					// cancel any file operations
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// cancel any playlist expansions
					expander.cancel();
				}
				
				// stop service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
