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
 * An {@link IntentService} subclass for handling playlist operations: loading a cached
 * playlist, expanding the current playlist from string-array resources and saving it.<br>
 * The status of the last handled operation is kept in {@link SharedPreferences} and the
 * results are sent as broadcast intents.
 *
 * @see Playlist
 */
public class Radio192073_PlaylistManager extends IntentService
{
	// IntentService's actions
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.LOAD";
	/**
	 * Each action string must match exactly one branch in onHandleIntent; ACTION_CANCEL is acted
	 * on in onStartCommand instead.
	 */
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.CANCEL";
	// IntentService's extras
	private static final String EXTRA_FILENAME = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Shared preferences constants
	private static final String SHARED_PREFERENCES = 
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus constant name, so renaming a constant makes older
	 * stored values unreadable by getStatus.
	 */
	private static final String STATUS = "STATUS";
	// Outgoing broadcast intent actions
	public static final String PLAYLIST_LOADED_BROADCAST =
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_ERROR_BROADCAST =
			"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.ERROR";
	
	/*
	 * ********************* PlaylistManager instance fields **********************
	 */
	   // Currently loaded playlist
	private static Playlist currentPlaylist;
	   // Playlist loading instance
	private volatile Playlist.PlaylistLoader playlistFile;
	// Playlist expansion instance
	private volatile Playlist.PlaylistExpander expander;
	   // Cancel requested flag
	private volatile boolean cancelled;
	    // Status of last handled playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static method that returns the {@link Radio192073_PlaylistManager}'s playlist 
	 * instance reference. Should be called by the requesting activity ONLY
	 * if && when {@link #getStatus(ContextWrapper)} returns
	 * either {@link PlaylistStatus#FRESH} or {@link PlaylistStatus#EXPANDED}.
	 * Since this object is <i>static</i>, its value is persistent through the entire runtime
	 * existence of the app, so it may be accessed at any time.
	 * 
	 * @return unexpanded or expanded {@link Playlist} instance loaded from the cached file
	 */
	static Playlist getCurrentPlaylist() {
		// This is null until a load or expand has succeeded in this process, and a static field
		// does not survive a process restart.
		return currentPlaylist;
	}

	
	/**
	 * @see android.app.IntentService#IntentService(String)
	 */
	public Radio192073_PlaylistManager()
	{
		// IntentService uses this name for its single worker thread, so all actions run one at a
		// time in arrival order.
		super("Radio192073_PlaylistManager");
	}

    /*
     * **************************** Private methods *******************************
     */
	/**
	 * Utility method {@link Radio192073_PlaylistManager} uses to load a playlist in a thread other
	 * than the UI. This method should not be called from the main thread. Calling activity 
	 * typically should receive an intent from this service to know whether the playlist could be
	 * loaded ({@link #PLAYLIST_LOADED_BROADCAST}) or there was some error 
	 * ({@link #PLAYLIST_NOT_LOADED_BROADCAST}).
	 *
	 * @param fileName name of the cached file
	 * @param maxAge maximum age in milliseconds for the cached file to be considered fresh;
	 * 0 or less ignores the file's age
	 * @return a {@link Playlist} object initialized with the persistent data or 
	 * <code>null</code> if the file does not exist, is stale or could not be read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		// Creates the loader
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return null;
		// Tries to deserialize the file
		try {
			// Gets the instant to check for age, then loads data from the file.
			long agePoint = System.currentTimeMillis();
			// agePoint is taken before loading, so time spent reading the file does not count
			// toward its age.
			playlistFile.load(this, fileName);
			// Stops if the loader has been cancelled or has failed
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
				return null;
			// Calculates the time difference between file age and agePoint
			long timeAge = agePoint - playlistFile.timestamp;			// Milliseconds
			// Checks if file age (if defined) is too old
			if (maxAge > 0 && (timeAge < 0 || timeAge > maxAge)) {
				// A file dated in the future (timeAge < 0) also counts as stale. For example, with
				// maxAge = 86,400,000 (one day), a file modified 90,000,000 ms ago is stale.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Reads the play list object stored in the file
			playlist = playlistFile.getPlaylist(this);
			// Saves the status
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		// All ok, returns the playlist
		return playlist;
	}

	/**
	 * Returns the status of the playlist handled by {@link Radio192073_PlaylistManager} services.
	 * 
	 * @param contextWrap context used to read the stored status
	 * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrap) {
		// Creates the instance to initialize to UNKNOWN
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;	// Returned value
		// Opens the access to SharedPreferences 
		SharedPreferences prefs = contextWrap.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Checks if shared pref. exist
		if (prefs != null && prefs.contains(STATUS))
		    currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, 
		                                                    PlaylistStatus.UNKNOWN.name()));
		// valueOf throws IllegalArgumentException if the stored string is not a current constant
		// name.
		return currentStatus;
	}

    /**
     * Sets the static {@link #currentPlaylist} reference.
     *         
     * @param playlist the new current {@link Playlist}
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// This replaces the reference seen by every caller of getCurrentPlaylist, including a
    	// later ACTION_EXPAND.
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a {@link Playlist} to the file with the given name and broadcasts the result.
     * The status is updated so it can be read with {@link #getStatus(ContextWrapper)}.
     * 
     * @param playlist object to be saved
     * @param fileName name of the file; null or empty is an error
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a missing name fails before SAVING is stored, so the status goes
		// straight to ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
    	playlistFile = new Playlist.PlaylistLoader(playlist);
    	if (playlistFile == null)
    		return;
    	try {
    		playlistFile.save(this, fileName);
    		// SAVED is stored before the broadcast, so receivers that call getStatus see the final
    		// state.
    		setStatus(PlaylistStatus.SAVED);
    		// Builds the intent and broadcast it
    		Intent intent = new Intent();
    		intent.setAction(PLAYLIST_SAVED_BROADCAST);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, fileName);
    		sendBroadcast(intent);
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Broadcasts the error notification
    		broadcastError(fileName, null);
    	}
	}
    
	/**
	 * Saves the specified status into {@link SharedPreferences} with key {@link #STATUS}.
	 * 
	 * @param value the new status to save
	 */
    private void setStatus(PlaylistStatus value) {
		// Saves the status
		status = value;
		// Opens the access to SharedPreferences 
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Checks if shared pref. exist
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows a setStatus call.
				editor.putString(STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
     * Convenience method broadcasts an intent with the specified filename and playlist ID.
     * Either argument is optional and may be omitted by using the value <code>null</code>.
     * The broadcast {@link Intent} also carries the current status as extra {@link #EXTRA_STATUS}.
     * 
     * @param fileName name of the playlist file being processed when the error occured. If
     * <code>null</code> no String extra is added. The extra is keyed by the constant
     * {@link #EXTRA_FILENAME}
     * @param playlistId playlist ID
     */
    private void broadcastError(String fileName, String playlistId) {
    	// Builds the intent and broadcast it
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

    /**
     * Convenience method to check status of playlist handling without refenrence to an instance
     * of this class. 
     * 
     * @param context service's <i>Context</i>
     * @return true if the status brings this service performing
     * {@link #ACTION_EXPAND} 
     */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * Convenience method to check status of playlist handling without refenrence to an instance
     * of this class. 
     * 
     * @param context service's <i>Context</i>
     * @return true if the status brings this service performing
     * {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} 
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * Convenience method to check status of playlist handling without refenrence to an instance
     * of this class. 
     * 
     * @param context service's <i>Context</i>
     * @return true if the status brings this service performing {@link #ACTION_SAVE} or
     * {@link #ACTION_EXPAND} 
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /*
     * *************************** Public methods *************************
     */
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancels loading playlist if running
		if (status != PlaylistStatus.SAVING) {
			// During a save the loader is left running in onDestroy, so the file being written is
			// not abandoned part-way.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels playlist expanding if running
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		// Calls super's onDestroy()
		super.onDestroy();
	}

	/**
     * Processes an intent for the three actions handled in this IntentService
     * ({@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, or {@link #ACTION_SAVE}).
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			Intent broadcastIntent = null;
			// If action is to load a playlist, calls the sequence to launch a loader
			if (ACTION_LOAD.equals(action)) {
				// Saves status 
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day (86,400,000 ms).
				// Pass 0 or less to ignore the file's age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				// Tries to load the play list
				if (fileName != null && !"".equals(fileName)) {
					// loadPlaylist has already stored FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// unless the loader stopped early.
					playlist = loadPlaylist(fileName, maxAge);
					// Checks if service has been requested to cancel
					if (cancelled 
							|| ((playlistFile != null) && playlistFile.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						// Saves the status for GUI noifications
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcasts error notification
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// If playlist has been loaded, saves its newly created static reference
						if (playlist != null) {
							// Builds the intent and broadcast it to object's handler class
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Preserves reference of newly created playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							// Sends the result
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist not loaded; the status tells why
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra lets receivers tell a stale file from a missing or
						// unreadable one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						// Sends the result
						sendBroadcast(broadcastIntent);
					}
				} else {
					// No file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// If action is to expand a playlist, calls the sequence to expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);						// Updates status
				String playlistId = null;
				// The static field is copied to a local, so a concurrent setCurrentPlaylist cannot
				// change the playlist mid-expansion.
				final Playlist compactPlaylist = currentPlaylist;
				// Tries to expand the current playlist by processing the entries
				// given by the string-array resources
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.id;
					// All four resource ids are passed straight to getStringArray, so each extra
					// must name an existing string-array.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 
									0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
									0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
									 0);
					final String saveServer =
							intent.getStringExtra(EXTRA_FILENAME);
					// Checks if the expanded playlist must also be saved to a file
					final boolean saveAfter = 
							(saveServer != null && "".equals(saveServer))
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expands if not already cancelled
					if (cancelled) {
						playlist = null;
						// Saves status and broadcasts error notification
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.id);
						return;
					} else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(compactPlaylist.id, 
												compactPlaylist.name);
							if (expander != null) {
								// Retrieves data from the string-array resources
								String[] filenames = 
										resources.getStringArray(filesResId);
								String[] titles = 
										resources.getStringArray(titlesResId);
								String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								// Copies the playlist's data to the expander
								// and expands the playlist
								expander.basePath = 
										compactPlaylist.basePath;
								expander.format = 
										compactPlaylist.format;
								expander.genre = 
										compactPlaylist.genre;
								expander.artist = 
										compactPlaylist.artist;
								// Gets the expanded playlist object
								playlist = expander.expand(filenames, titles, 
									descriptions, trackTypes).build();
							}
						}
					}
					// Checks if service has been requested to cancel
					if (expander != null && expander.isCancelled()) {
						// Saves status and broadcasts error notification
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Playlist has been expanded; saves its newly 
						// created static reference
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Builds the intent and broadcast it to object's handler class
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Preserves reference of newly created playlist
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							// Sends the result
							sendBroadcast(broadcastIntent);
						}
						// Saves to file if specified
						if (saveAfter)
							savePlaylist(playlist, saveServer);
					} else {
						// Playlist failed to expand normally
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// If action is to save the current playlist, calls the sequence
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an
				// error.
				setStatus(PlaylistStatus.SAVING);		// Saves Status
				final String savePathName = intent.getStringExtra(EXTRA_FILENAME);
				// Tries to save the playlist
				savePlaylist(currentPlaylist, savePathName);
			}
			// Cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Checks if service has been requested to stop, and cancels its playlist loader(s) if so
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches a running load or expand without waiting behind it. The flag is never
				// reset for this service instance.
				cancelled = true;
				// Tries to cancel loader and/or expander's threads, as appropriate
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();				// Calls normal stop sequence.
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
