/*
 * Runs playlist work in the background, one intent at a time on the IntentService worker thread:
 * it loads a playlist from a file, expands the loaded playlist from string-array resources, and
 * saves a playlist to a file. Each outcome is sent as a broadcast: loaded, not loaded, expanded,
 * saved or error. Every step records its status both in a field and in SharedPreferences, so the
 * static helpers such as readStatus can report progress to other components. LOAD, EXPAND and SAVE
 * all share the static loaded playlist, so EXPAND and SAVE need a prior LOAD or a call to
 * setCurrentPlaylist. CANCEL intents are caught in onStartCommand, which sets a flag and cancels
 * the running loader or expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192099_PlaylistManager extends IntentService {
	static final String ACTION_LOAD =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.action.CANCEL";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PLAYLISTMANAGER_SHAREDPREF =
			"com.ralronex.narodnamuzika.Radio192099.PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL intent. It is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelRequested = false;
	

	/**
	 * This will hold a reference to the already loaded playlist.
	 */
	private static Playlist currentPlaylist = null;

	
	public Radio192099_PlaylistManager() {
		super("Radio192099_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();


		
	}

	
	/**
	 * A running or pending loader is cancelled only when the status is not SAVING. The same loader
	 * field also holds the saver, and this check keeps a save from being aborted.
	 */
	@Override
	public void onDestroy() {
		

		
		// Cancel loading or expanding.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isRunning() || playlistStore.isPending()))
		    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();

	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		if (intent == null) {
			
			return;
			
		}
			
		final String action = intent.getAction();		// get the current action
		
		if (ACTION_LOAD.equals(action)) {

			// Load a playlist

				
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day. A value
			// of zero or less turns off the age check in loadPlaylist.
			final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
				
			}
			
			// Attempt to load the playlist from a file.
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// A loaded result is broadcast only if no cancel came from the flag, the loader or the
			// expander. Otherwise CANCELLED_LOADING is reported as an error.
			if (!cancelRequested &&
					(playlistStore == null || !playlistStore.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())) {
				
				if (playlist != null) {
					
					
					if (playlist != null) {
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				           

				            
				        // Stored in the static field so that later EXPAND and SAVE intents and
				        // getCurrentPlaylist see this playlist.
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				            
				        sendBroadcast(broadcastIntent);
							
						
					}
					
				}
				
				else {

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status sent here is the one left by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if the loader reported failure without
					// throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
					
				}
				
			}
			
			else {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			}
			
		}
		
		else if (ACTION_EXPAND.equals(action)) {

			
			setStatus(PlaylistStatus.EXPANDING);

			// Work on a snapshot of the loaded playlist.
			final Playlist sourcePlaylist = currentPlaylist;

			String playlistDirectoryPath = null;
			
			if (sourcePlaylist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
				
			}
			
			else
				
				playlistDirectoryPath = sourcePlaylist.id;

			// A missing id defaults to 0. Resources.getStringArray throws
			// Resources.NotFoundException for an invalid id, and nothing here catches it, so
			// callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// test, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// Expand the loaded playlist.
			final Playlist playlist;
			
			if (cancelRequested) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				
				return;
				
			}
			
			else if (sourcePlaylist != null) {
				
				final Resources r = getResources();
			
				if (r != null) {
						
					// The expander takes the source's id, name, format, genre, base path and
					// artist, then builds a new playlist from the four parallel resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.name);
						
					if (playlistExpander != null) {
						
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(
								descriptionsResId);
						final String[] trackTypes = r.getStringArray(
								trackTypesResId);
						
						playlistExpander.format = sourcePlaylist.format;
						playlistExpander.genre = sourcePlaylist.genre;
						playlistExpander.basePath = sourcePlaylist.basePath;
						playlistExpander.artist = sourcePlaylist.artist;

                        playlist = playlistExpander.expand(files, titles,
                        		descriptions, trackTypes).build();
					
					}
					
					else
						
						playlist = null;
					
				}
				
				else
					
					playlist = null;
			
			}
				
			else
				
				playlist = null;
			
			// Cancellation is checked after expand returns, because onStartCommand may call
			// cancel() during the expansion. A cancel overrides any result that was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistDirectoryPath);
				
			}
			
			else
				
				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					
					
					if (playlist != null) {
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				           
				            
				        // The expanded playlist replaces the current one before the optional save,
				        // so a later SAVE writes the expanded version.
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
				        		playlist.id);
				            
				        sendBroadcast(broadcastIntent);
							
						
					}

					
					// Save the playlist we just created, if requested so.
					if (saveAfterExpanding) {
						
						savePlaylist(playlist, filename);
						
					}
					
				}
				
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistDirectoryPath);
					
				}
		
		}
		
		else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Save the loaded playlist.
			savePlaylist(currentPlaylist, filename);
		
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			
			// Service onStartCommand will handle it.
		
		}
		
		
	}

	
	/**
	 * This runs on the main thread as each intent arrives, so a CANCEL acts even while the worker
	 * is busy. The CANCEL intent is still passed to super and queued, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		
		// Cancel loading or expanding.
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelRequested = true;
			
			if (playlistStore != null)
			
			    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				
				playlistExpander.cancel();
			
			
			// Stops the service, which runs onDestroy. The intent the worker is handling is not
			// interrupted by this call itself; only the cancelled loader or expander cuts it
			// short.
			stopSelf();
			
		}
		
		
		
		return super.onStartCommand(intent, flags, startId);
		
	}

	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	// Attempts to load a playlist, which resides in a file.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		
		
		Playlist playlist = null;
		
		
		// Kept in the field rather than a local variable so that onStartCommand and onDestroy can
		// cancel it while load runs.
		playlistStore = new Playlist.PlaylistLoader();

		
		if (playlistStore != null) {
			
			// Attempt to load the playlist from a file.
			try {
			
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				final long nowMilliSecs = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
						
					// For example, with a timestamp of 10,000 and a current time of 100,000, the
					// age is 90,000 ms, which is under one day, so the playlist is FRESH. A
					// timestamp later than the current time gives a negative age, which counts as
					// STALE.
					final long ageMilliSecs = (nowMilliSecs - 
							playlistStore.timestamp);
						
					// A non-positive maximum age means no age limit.
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 ||
							ageMilliSecs > maxAgeMilliSecs)) {
							
							
						
						setStatus(PlaylistStatus.STALE);
						
					}
					
					else {
						
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					
					}
			
				}
					
			}
			
			catch(final FileNotFoundException fnfe) {

				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			
			catch(final IOException ioe) {
				
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}			
			
		}
		
		
		return (playlist);
		
	}

	
	// Reads the last persisted status of PlaylistManager.
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		
		// Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = (cw.getSharedPreferences(
				PLAYLISTMANAGER_SHAREDPREF, MODE_PRIVATE));

    	if (sp != null) {
    		
    		if (sp.contains("STATUS")) {
    			
    			returnValue = PlaylistStatus.valueOf(
    					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    			
    		}
    		
    	}
    	
    	
    	return (returnValue);
		
	}

    
	/**
	 * Lets another component install a playlist, so EXPAND or SAVE can run without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192099_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
			
		}
			
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field. Because the status is SAVING, onDestroy will not
		// cancel it.
		playlistStore = new Playlist.PlaylistLoader(playlist);

		
		if (playlistStore == null) {
			
			
			return;
			
		}
		
		// Attempt to save the playlist in a file.
		try {
			
			playlistStore.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	           

	            
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            
	        sendBroadcast(broadcastIntent);
				
	        return;
					

		}
		
		catch(final IOException ioe) {
			
			ioe.printStackTrace();
			
		}
				
		
		
		// Reached only when save threw an IOException. The success path returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	// Sets the current status of PlaylistManager and persists it.
	private void setStatus(PlaylistStatus newStatus) {
		
		// commit writes synchronously, so the static status helpers see the new value as soon as
		// this returns.
		this.status = newStatus;
		
		final SharedPreferences sp = (getSharedPreferences(
				PLAYLISTMANAGER_SHAREDPREF, MODE_PRIVATE));

    	if (sp != null) {

    		final SharedPreferences.Editor e = sp.edit();
    		
    		if (e != null) {
    		
    		    e.putString("STATUS", newStatus.name() );
    		    e.commit();
    		
    		}    	
    		
    	}
		
	}

	private void broadcastError(final String filename,
			final String playlistId) {

		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           
        // Carries the status field as it is at send time, so every caller sets the status before
        // broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
           
        if (filename != null)             
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
         
           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            
        sendBroadcast(broadcastIntent);
		
		
		
	}

	
	/**
	 * Reads the stored status rather than the field, so this works from any component without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		
		
		final PlaylistStatus status = readStatus(cw);
			
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	
		
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		
		
		final PlaylistStatus status = readStatus(cw);
			
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	
		
	}
       
	
}
