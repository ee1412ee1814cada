/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action is one of the BROADCAST_ constants. A load
 * reads a file through Playlist.PlaylistLoader and rejects it when it falls outside the allowed
 * age. An expand builds a new playlist from the current one plus four string-array resources, and
 * can save it afterwards; a save writes the current playlist to a named file. A successful load or
 * expand replaces the static currentPlaylist, which outlives the service instance and is read
 * through getPlaylist. The status field is written only in setStatus, which also persists it to
 * shared preferences for the static isLoading, isExpanding and isSaving queries. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which reaches the worker's loader and expander
 * through volatile fields.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The IntentService superclass queues each started intent and passes them to onHandleIntent one at
 * a time on a single worker thread, then stops the service once the queue is empty.
 */
public class Radio192150_PlaylistManager extends IntentService {
	
	public final static String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager.broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLIS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file that setStatus writes and getStatus reads; the
	 * PREF_STATUS key holds a PlaylistStatus constant name.
	 */
	public final static String STATUS_PREFS = "com.ralronex.narodnamuzika.Radio192150.PlaylistManager";
	public final static String PREF_STATUS = "STATUS"; 
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is computed in int arithmetic, which fits because
	 * it is well under Integer.MAX_VALUE.
	 */
	public final static long DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and polled by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy can mark in-flight
	 * work as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the last loaded or expanded playlist survives after the IntentService stops
	 * itself, and so any later instance can expand or save it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio192150_PlaylistManager() {
		// The name is passed to the superclass, which uses it to name the worker thread.
		super("Radio192150_PlaylistManager");
	}	

	/**
	 * Returns the last playlist that was loaded or expanded by this 
	 * PlaylistManager (or set via setPlaylist).
	 * 
	 * WARNING: Since the playlist returned by this method is the same one used
	 * by PlaylistManager, and it may be replaced later by the PlaylistManager, 
	 * PlaylistManager clients should not remember the playlist returned by this
	 * method, and should, instead, get it again *each time* they need to 
	 * use this playlist (thus picking up any changes that have been made).
	 * 
	 * @return the last playlist that was loaded or expanded by this 
	 * PlaylistManager.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}	
	
	/**
	 * Loads a playlist from the specified filename, using the specified max age
	 * in milliseconds.  The maxAgeMillis is the allowed difference between the 
	 * current time and the timestamp of the playlist file to be loaded.  
	 * Playlist files that are older than this will NOT be loaded.  A 
	 * maxAgeMillis of zero or less disables the age check.
	 * 
	 * @param fileName
	 * @param maxAgeMillis
	 * @return the playlist loaded from the specified filename
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist rtn = null;
		
		// The loader is stored in the field before load starts, so that a CANCEL arriving mid-load
		// can mark it as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// 
				// note the current time -- we'll compare the playlist's age
				// (later) to the maxAgeMillis to decide whether to load the file
				//
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				
				// This returns null without changing the status, so a failure reported by the
				// loader leaves the status at LOADING. Cancellation is detected afterwards by
				// onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) return rtn;
				
				// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// before now gives an age above the limit, so the result is STALE and null. A
				// timestamp later than now gives a negative age, which is also STALE. Because now
				// is taken before load, the time spent loading does not count toward the age.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0) {
					// Make sure the file isn't too old (or dated in the future).
					if (age < 0 || age > maxAgeMillis) {
						// too old - don't load playlist
						setStatus(PlaylistStatus.STALE);
						return rtn;
					}
				}
				
				rtn = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rtn;
	}
	
	/**
	 * Reads the persisted status rather than a field, so it works from any context without a
	 * service instance. It yields UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
				= context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf needs an exact constant name. setStatus always stores newStatus.name(), so
			// values written by this class round-trip.
			rtn = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}	
		
		return rtn;
	}
	
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist toBeSaved, String formalFileName) {
		
		if (toBeSaved == null 
				|| formalFileName == null
				|| "".equals(formalFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(formalFileName, null);
			return;	
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a PlaylistLoader only to use its save method. The loader
		// field is replaced, so onDestroy sees this saver rather than any earlier loader.
		loader = new Playlist.PlaylistLoader(toBeSaved);
		if (loader == null) return;
		
		try {
			
			loader.save(this, formalFileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, formalFileName);
			sendBroadcast(broadcastIntent);			
			
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(formalFileName, null);
			return;	
		}				
	}
	
	/**
	 * Every status change goes through here, so the in-memory field and the persisted value always
	 * move together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs 
			= getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows it. A receiver that calls getStatus therefore sees the matching
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR carrying the current status. Callers set the failure status first, so
	 * EXTRA_STATUS names the specific error or cancellation.
	 */
	private void broadcastError(final String filename, 
								final String expandedPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist-id extras are added only when non-null, so receivers must handle
		// their absence.
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (expandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * 
	 * @return true if the PlaylistManager is currently loading a playlist in 
	 * 			its (the PlaylistManager's) own thread; false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving in these queries, so during an expand
		// isLoading, isExpanding and isSaving are all true.
		return (status == PlaylistStatus.LOADING 
			    || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
			    || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public void onDestroy() {

		//
		// If we're not in the middle of saving, and there's a loader still 
		// going, cancel it.
		//
		if (status != PlaylistStatus.SAVING) {
			if (loader != null 
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored without any status change or broadcast.
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a one-day limit applies. Passing zero or a negative value
			// disables the age check inside loadPlaylist.
			final long maxAgeMillis 
				= intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 
									  DEFAULT_MAX_AGE_MILLIS);
		
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);		
			// Any of the three signals counts as a cancellation, including one set by
			// onStartCommand while loadPlaylist was running.
			if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (loadedPlaylist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the loader failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);											
			} else if (loadedPlaylist != null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so a receiver that calls
				// getPlaylist gets the new playlist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Taking a snapshot means that a later setPlaylist call does not change which playlist
			// this expansion works from.
			final Playlist toBeExpanded = currentPlaylist;
			
			if (toBeExpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured before expansion, so error and cancel broadcasts identify the
			// source playlist.
			final String expandedPlaylistId = toBeExpanded.id;
			
			// All four array IDs must be supplied. The 0 default names no resource, and
			// getStringArray throws Resources.NotFoundException for an ID it cannot resolve.
			final int filesResId 
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId 
					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId 
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String formalFileName
					= intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables the save here. A null filename still passes, and
			// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding
					= !"".equals(formalFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);							

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, toBeExpanded.id);
				return;
			} else if (toBeExpanded != null) {
				final Resources res = getResources();
				if (res != null) {
					expander 
						= new Playlist.PlaylistExpander(toBeExpanded.id,
														toBeExpanded.name);
					if (expander != null) {
						final String[] fileNames = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions 
								= res.getStringArray(descriptionsResId);				
						final String[] trackTypes 
								= res.getStringArray(trackTypesResId);
																
						// The expanded playlist inherits the source's base path, format, artist
						// and genre; only the track data comes from the resource arrays.
						expander.basePath = toBeExpanded.basePath; 
						expander.format = toBeExpanded.format; 
						expander.artist = toBeExpanded.artist; 
						expander.genre = toBeExpanded.genre; 

						expandedPlaylist
							= expander.expand(fileNames, titles, descriptions, trackTypes)
									  .build();							

					}
				}
			}			

			// A cancellation reported by the expander takes precedence, even when a playlist was
			// produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, expandedPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
											 expandedPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or ERROR as a separate broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, formalFileName);
				}
			} else {
				// This is reached when no playlist was built, for example when getResources
				// returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, expandedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			
			final String formalFileName 
					= intent.getStringExtra(EXTRA_FILENAME);
			
			// This saves whatever currentPlaylist holds at this point. A null playlist ends as
			// ERROR_SAVING with an error broadcast.
			savePlaylist(currentPlaylist, formalFileName);
	
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		// handle the cancel command out-of-band
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			
			// This runs on the main thread as soon as the intent arrives, while an earlier intent
			// may still be running in onHandleIntent on the worker thread.
			cancelled = true;
			
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			
			// This stops the service, and onDestroy then repeats the cancellation for any loader
			// or expander that is still active.
			stopSelf();
			
		}
		
	    // The superclass still queues the CANCEL intent, and its handling in onHandleIntent does
	    // nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
