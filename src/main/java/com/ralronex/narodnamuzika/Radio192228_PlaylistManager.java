package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Background service which loads, expands and saves the current {@link Playlist}.
 *  Work is requested with the intents {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} and {@link #ACTION_CANCEL};
 *  results are reported with the broadcasts {@link #ACTION_LOADED}, {@link #ACTION_NOT_LOADED}, {@link #ACTION_EXPANDED},
 *  {@link #ACTION_SAVED} and {@link #ACTION_ERROR}.
 *  The status of the last operation is kept in shared preferences and can be read with {@link #getStatus(ContextWrapper)}.
 */
public class Radio192228_PlaylistManager extends IntentService {
    // name of shared preferences file for the manager settings and states
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager";
	// name of shared property for result status of the last operation
	private static final String PREF_STATUS = "STATUS";

	// intent actions for service: for loading playlist, for expanding, for cancelling and for saving playlist
    public static final String
            ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.CANCEL",
            ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.action.SAVE";

    // extras of intents for loading and expanding: for playlist file name, playlist ID, for resources IDs of other local playlist attributes
	public static final String
			EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
    		EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";

    // broadcast actions: when expanding done, when playlist is loaded, when loading has failed, when saving done, on any other errors
    public static final String
    		ACTION_EXPANDED = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    		ACTION_LOADED = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_LOADED",
    		ACTION_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    		ACTION_SAVED = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.PLAYLIST_SAVED",
    		ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192228.PlaylistManager.broadcast.ERROR";

    /**
     * Shared across service instances and with callers through the static accessors; only the LOAD
     * and EXPAND handlers and setCurrentPlaylist replace it, and a failed load or expand leaves
     * the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and never reset, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	// status of the last operation of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The string names the worker thread; IntentService handles the queued intents one at a time
	 * on it.
	 */
	public Radio192228_PlaylistManager() {
		super("Radio192228_PlaylistManager");
	}

	// Returns the playlist last loaded or expanded.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Loads playlist from local file.
	 * @param filename name of local file with playlist
	 * @param maxAgeMillis maximum time elapsed since last playlist save in milliseconds, no limit if 0 or less
	 * @return filled playlist object or null if no playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null when loading is cancelled, fails, finds a stale file or hits an I/O error;
		// each case records its own status.
		Playlist playlist = null;
		// create loader
		loader = new Playlist.PlaylistLoader();
		// if loader ready
		if (loader != null)
			// load and build playlist  
			try {
                // Taken before loading, so the time spent reading the file does not count towards
                // the playlist age.
                long timestamp = System.currentTimeMillis();
                // load last saved version
                loader.load(this, filename);
                // if not cancelled during loading
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // calculate time distance since last playlist save
                    long ttl = timestamp - loader.timestamp;
                    // A negative age (saved "in the future") is treated as stale unless there is
                    // no limit; e.g. limit 86400000 with saved 3600000 ms ago gives FRESH.
                    if (maxAgeMillis <= 0L || ttl >= 0L && ttl <= maxAgeMillis) {
                        // restore playlist
                        playlist = loader.getPlaylist(this);
                        // set status: loaded and fresh
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // set status: loaded but stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // set status: not found
                setStatus(PlaylistStatus.NOT_FOUND);
                // Must be caught before IOException because FileNotFoundException is a subclass
                // and needs the separate NOT_FOUND status.
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                // set status: error
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
		return playlist;
	}
	
	/** Returns the status of the last operation.
	 * @return last status value or UNKNOWN if none saved
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// set unknown status by default
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// open prefs file
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// ensure prefs exist
		if (settings != null && settings.contains(PREF_STATUS)) {
			// get manager status from preferences
			st = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		// valueOf above throws if the stored string is not a PlaylistStatus name.
		return st;
	}

	/**
	 * Lets other components install a playlist that a later ACTION_SAVE will write.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/** Alias for signal about loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// get last manager status
		PlaylistStatus status = getStatus(context);
		// true only when loading or expanding, otherwise false
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Alias for signal about expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last state written by any instance, not a
		// live check.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Alias for signal about saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// get last manager status
		PlaylistStatus status = getStatus(context);
		// true only when saving or expanding, otherwise false
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Saves playlist to file.
	  * @param playlist playlist to save
	  * @param filename filename to save playlist
	  */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error path below also runs when the arguments are empty or null, so an empty
		// filename still yields ACTION_ERROR.
		Intent intent;
		// check arguments
		if (playlist != null && filename != null && !"".equals(filename)) {
			// set status: saving
			setStatus(PlaylistStatus.SAVING);
			// create loader
			loader = new Playlist.PlaylistLoader(playlist);
			// check loader
			if (loader == null)
				// if no loader, break
				return;
			// try saving playlist
			try {
				// save in file
				loader.save(this, filename);
				// set status: saved
				setStatus(PlaylistStatus.SAVED);
				// inform the world about finished saving
				intent = new Intent();
				// set action: playlist saved
				intent.setAction(ACTION_SAVED);
				// set category: for all
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// mark returned filename
				intent.putExtra(EXTRA_FILENAME, filename);
				// send announce
				sendBroadcast(intent);
				// finish saving
				return;
			} catch (IOException e) {
				// Falls through to the error status and broadcast after the try block; the success
				// path returns early.
				e.printStackTrace();
			}
		}
		// set status: error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast error
		broadcastError(filename, null);
	}
	
	/** Saves status in manager settings.
	 * @param status value to set
	 */
	private void setStatus(PlaylistStatus status) {
		// save status in field
		this.status = status;
		// open prefs file
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// ensure prefs exist
		if (settings != null) {
			// open for editing
			SharedPreferences.Editor editor = settings.edit();
			// check editor
			if (editor != null) {
				// put status value
				editor.putString(PREF_STATUS, status.name());
				// flush preferences
				editor.commit();
			}
		}
	}

	/** Broadcast error message for specified input file or source playlist ID.
	 * @param filename input filename
	 * @param playlistId source playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
        // Carries the status field, so setStatus must be called before this to report the current
        // failure.
        Intent intent = new Intent();
        // set action: responding the request
        intent.setAction(ACTION_ERROR);
    	// set category: for all
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // reply last manager status
    	intent.putExtra(EXTRA_STATUS, status.name());
    	// Extras are added only when known, so receivers must allow either of them to be missing.
    	if (filename != null)
    		// mark returned filename
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		// mark source playlist ID
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // send announce
    	sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader that is saving is left running so the file is not cut off mid-write; expanding is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// if not saving now
		if (status != PlaylistStatus.SAVING) {
			// if loader ready and busy
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// break loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// if expander ready and busy
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// break expanding
			expander.cancel();
		}
		// The superclass quits the worker looper after the cancel flags are set.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; each branch ends in exactly one broadcast reporting success
		// or failure.
		if (intent != null) {
			// CANCEL never does work here: it is acted on in onStartCommand before it reaches the
			// queue.
			final String action = intent.getAction();
			// if load playlist
	        if (ACTION_LOAD.equals(action)) {
	        	// set status: loading
	    		setStatus(PlaylistStatus.LOADING);
	            // A null or empty filename is reported as ERROR_LOADING without touching the
	            // loader.
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // default maximum age: one day
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Cancellation is checked after loading, so a cancelled load reports
				// CANCELLED_LOADING even though loadPlaylist may already have set a status.
				Playlist playlist;
	            // if actual file specified, then load playlist
	    		if (filename != null && !"".equals(filename)) {
	    			// load playlist from file
	    			playlist = loadPlaylist(filename, maxAgeMillis);
		    		// if not cancelled loading and not cancelled expanding
		    		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		    			// if playlist loaded
			    		if (playlist != null) {
			    			// if playlist exists
			    			if (playlist != null) {
				            	// create intent
				            	final Intent resets = new Intent();
			    	            // set action: responding the request
			        			resets.setAction(ACTION_LOADED);
				            	// set category: for all
			        			resets.addCategory(Intent.CATEGORY_DEFAULT);
			        			// activate playlist object
								currentPlaylist = playlist;
				            	// reply playlist file name
			        			resets.putExtra(EXTRA_FILENAME, filename);
			    	            // send announce
			        			sendBroadcast(resets);
			    			}
			    		} else {
			            	// create intent
			            	final Intent resets = new Intent();
		    	            // set action: responding the request
		        			resets.setAction(ACTION_NOT_LOADED);
			            	// set category: for all
		        			resets.addCategory(Intent.CATEGORY_DEFAULT);
		                	// reply last manager status
		        			resets.putExtra(EXTRA_STATUS, status.name());
		        			// reply playlist file name
		        			resets.putExtra(EXTRA_FILENAME, filename);
		                	// send announce
		            		sendBroadcast(resets);
				    	}
		    		} else {
		    			// set status: loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast error
						broadcastError(filename, null);
		    		}
	    		} else {
	    			// set status: error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast error
					broadcastError(filename, null);
	    		}
	    	// if expand playlist
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// set status: expanding
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// get actual playlist object
	    		final Playlist src = currentPlaylist;
	    		// check src object
	    		if (src != null) {
	    			// Kept so errors can still name the source playlist after currentPlaylist
	    			// changes.
	    			final String playlistId = src.id;
					// retrieve IDs of local playlist attributes
	            	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	// A missing extra gives 0, which is not a valid resource ID; getStringArray
	            	// then throws.
	            	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// retrieve playlist filename
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// if requested - initiate saving after expanding
	            	boolean flush = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		// contents of new playlist will be saved here
					Playlist expanded = null;
					// A previous CANCEL on this instance skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, src.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Created before the resources are read so a concurrent cancel can
							// reach it.
							expander = new Playlist.PlaylistExpander(src.id, src.name);
							if (expander != null) {
								// load original items from resources
				            	String[] files = res.getStringArray(filesId);
				            	String[] titles = res.getStringArray(titlesId);
				    			String[] descriptions = res.getStringArray(descriptionsId);
				    			String[] trackTypes = res.getStringArray(trackTypesId);
				    			// copy playlist attributes to expander
				        		expander.basePath = src.basePath;
				        		expander.format = src.format;
				        		expander.genre = src.genre;
				        		expander.artist = src.artist;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel wins even if expand returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// broadcast error
						broadcastError(null, playlistId);
					// if successfully expanded
					} else if (expanded != null) {
						// set status: expanded
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast: playlist expanded 
						if (expanded != null) {
			            	// create intent
			            	final Intent resets = new Intent();
		    	            // set action: responding the request
		        			resets.setAction(ACTION_EXPANDED);
			            	// set category: for all
		        			resets.addCategory(Intent.CATEGORY_DEFAULT);
		        			// activate expanded playlist object
							currentPlaylist = expanded;
			            	// reply playlist ID
		        			resets.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    	            // send announce
		        			sendBroadcast(resets);
		    			}
						// save it after expanding, if requested
		            	if (flush)
		            		savePlaylist(expanded, filename);
					} else {
						// Reached when expand produced no playlist or the resources were
						// unavailable.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// broadcast error
						broadcastError(null, playlistId);
					}
	    		} else {
					// Expanding needs a loaded or installed currentPlaylist as its source.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast error
					broadcastError(null, null);
	    		}
	    	// if save playlist
	        } else if (ACTION_SAVE.equals(action)) {
	        	// set status: saving
	    		setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saves whatever is current; if none, savePlaylist reports ERROR_SAVING.
	            savePlaylist(currentPlaylist, filename);
	        // cancelling is handled in onStartCommand()
	        } else if (ACTION_CANCEL.equals(action)) {
			}
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the main thread so cancellation reaches a running load or expansion without
		// waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stops the service once the worker finishes, which triggers onDestroy.
			stopSelf();
		}
		// The superclass still queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
