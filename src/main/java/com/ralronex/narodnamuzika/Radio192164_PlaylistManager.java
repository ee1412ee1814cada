/*
 * Runs playlist jobs in the background: loading a playlist from a file, expanding the current
 * playlist from string-array resources, saving it, and cancelling whatever is in progress.
 * IntentService handles queued intents one at a time on a worker thread in onHandleIntent, while
 * onStartCommand runs on the main thread as each intent arrives, which is how a cancel can reach a
 * job already running. The loaded or expanded playlist goes into a static field shared with other
 * classes, and expansion and saving both read it, so a load or setCurrentPlaylist must come first.
 * Every status change is kept in a field and mirrored to shared preferences so the static is…
 * helpers can be asked from any context, and every outcome is announced by a broadcast in the
 * default category.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ----------------------------------------------------------------------
public class Radio192164_PlaylistManager extends IntentService 
{
    //--- Variables ---------------------------------------------------------------
	
	// Current playlist
	private static Playlist currentPlaylist = null;
    /**
     * Other classes read and replace the shared playlist through these accessors.
     * handlePlaylistLoaded and handlePlaylistExpanded overwrite it, and ACTION_SAVE writes
     * whatever it holds at that moment.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    // Keep track of our playlist status 
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The loader and expander
    volatile private Playlist.PlaylistLoader loader;
    /**
     * These hold the job in progress so that the main-thread paths, onStartCommand and onDestroy,
     * can cancel it. savePlaylist also replaces loader with a saving loader.
     */
    volatile private Playlist.PlaylistExpander expander;

    // Cancellation flag
    private volatile boolean cancelled;
    
    
    //--- Operations --------------------------------------------------------------
    
	// -----------------------------------------------------------------------------
	public Radio192164_PlaylistManager() 
	{
        // The string is handed to IntentService as the name of its worker thread.
        super("Radio192164_PlaylistManager");
    }
	
	// ----------------------------------------------------------------------
	private Playlist loadPlaylist
		(String filename, 		// file to load playlist from
		 long maxAgeMillisec) 	// playlist must be newer than (optional, may be <= 0)
	{
		// Returns null on cancellation, load failure, a stale file, a missing file or an I/O
		// error, and the playlist otherwise. A maxAgeMillisec of zero or less turns off the age
		// check.
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
	    		// read the file
				long now = System.currentTimeMillis();
	    		// The time is taken before the load, so the age is measured from when the request
	    		// began.
	    		loader.load(this, filename);
	    		// Status is left as the caller set it. onHandleIntent then tells a cancellation
	    		// apart by checking loader.isCancelled again.
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			// we are stopped, so stop right now
	    			return null;
	    		}
	    		
	    		// Example with the default limit of 86,400,000 ms: a timestamp 30 hours old gives
	    		// an age of 108,000,000, which is over the limit, so the result is STALE. A
	    		// timestamp in the future gives a negative age and also counts as stale.
	    		long age = now - loader.timestamp;
	    		if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
	    			setStatus(PlaylistStatus.STALE);
	    			p = null;
	    		}
	    		else {
	    			// let the loader load the actual playist items
	    			p = loader.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    		}
	    	}
	    	catch (FileNotFoundException ex) {
	    		// A missing file gets its own status, separate from ERROR_LOADING, so receivers of
	    		// the not-loaded broadcast can tell the two apart.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		p = null;
	    	}
	    	catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		p = null;
	    	}
    	}
		
		return p;
	}
    
    // ----------------------------------------------------------------------
    // Retrieve the stored status
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        // Lets code without a service instance, such as the UI, ask for the last persisted status.
        // If there are no preferences or no stored key, the result is UNKNOWN.
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // see if we have a status set in our shared preferences
        prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Only setStatus writes this key, and it stores s.name(), so valueOf maps the
                // string back to the same constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

	// -----------------------------------------------------------------------------
    // Checks whether expansion is in progress
    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------------
    // Checks whether loading or expansion is in progress
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s;
        
        // Both busy states count, so a caller can check for work in flight with a single
        // preferences read.
        s = getStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    // -----------------------------------------------------------------------------
    // Checks whether saving or expansion is in progress
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s;
        
        s = getStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    // ----------------------------------------------------------------------
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
    // ----------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // While saving, loader is the one savePlaylist created. It is left running and only the
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
        	// don't cancel the loader while saving
	        if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		// The loader is cancelled by setting its state field directly, the same way
	    		// onStartCommand does.
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	    		
	    	}
        }
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
	
    // ----------------------------------------------------------------------
	@Override
    protected void onHandleIntent(Intent i) {
        // Each intent is handled here in turn on the worker thread. Every branch ends in a
        // broadcast except cancel, which has already taken effect in onStartCommand.
        if (i != null) {
            final String action = i.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before anything else, so isLoadingOrExpanding reports true
            	// for the whole job.
            	setStatus(PlaylistStatus.LOADING);
            	
            	// What file to load playlist from? 
            	String filename = i.getStringExtra(EXTRA_FILENAME);
            	// What is the max acceptable age of the playlist
            	long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is max 24hrs old
            	
            	// A missing or empty filename never reaches the loader. A null filename is simply
            	// left out of the error broadcast.
            	if (filename == null || "".equals(filename)) {
            		handleLoadError(PlaylistStatus.ERROR_LOADING, filename);
            	}
            	else {
	            	Playlist p = loadPlaylist(filename, maxAge);
	            	// Cancellation is checked even when a playlist came back, so data read before
	            	// a cancel is thrown away and not published. The expander field may still hold
	            	// an expander left over from an earlier expand intent.
	            	if (cancelled || 
	            		(loader != null && loader.isCancelled()) ||
	            		(expander != null && expander.isCancelled())) {
	            		// loading or expansion cancelled, ignore the data
	            		handleLoadError(PlaylistStatus.CANCELLED_LOADING, filename);
	            	}
	            	else if (p != null) {
	            		// handlePlaylistLoaded replaces the shared playlist before it broadcasts.
	            		handlePlaylistLoaded(p, filename);
	    			}
	            	else {
	            		// stale or error occurred
	            		handlePlaylistNotLoaded(filename);
	            	}
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The static field is copied to a local so that its id and fields stay the same
            	// for the whole expansion.
            	Playlist current = currentPlaylist;
            	if (current == null) {
            		// nothing to expand
            		handleExpansionError(PlaylistStatus.ERROR_EXPANDING, null, null);
            		return;
            	}
            	
            	Playlist p = null;
            	String playlistId = current.id;
            	
            	// A missing extra defaults to 0, so the caller must supply all four resource ids.
            	final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String savedFilename = i.getStringExtra(EXTRA_FILENAME);
                // Example: with no filename extra, savedFilename is null and !"".equals(null) is
                // true, so the flag follows the boolean extra. savePlaylist then rejects the null
                // name and broadcasts an error.
                boolean saveAfterExpanding = 
                		(!"".equals(savedFilename) && 
                		 i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
            	// The cancel flag is checked before the resource arrays are read and decoded.
            	if (cancelled) {
            		handleExpansionError(PlaylistStatus.CANCELLED_EXPANDING, null, playlistId);
            		return;
            	}
            	else {
            		Resources res = getResources();
            		if (res != null) {
            			// The expander takes the id and name here. The next lines copy over the
            			// shared fields, and the expanded playlist keeps them.
            			expander = new Playlist.PlaylistExpander(current.id, current.name);
            			if (expander != null) {
            				// Expand the files
            				String[] encodedFiles = res.getStringArray(filesResId);
            				String[] encodedTitles = res.getStringArray(titlesResId);
            				String[] encodedDescriptions = res.getStringArray(descriptionsResId);
            				String[] encodedTrackTypes = res.getStringArray(trackTypesResId);

            				expander.basePath = current.basePath;	
            				expander.genre = current.genre;
            				expander.artist = current.artist;
            				expander.format = current.format;
            				// expand consumes the four resource arrays and returns an object whose
            				// build() yields the new playlist.
            				p = expander.expand(encodedFiles, encodedTitles, encodedDescriptions, encodedTrackTypes).build();
            			}
            		}
            	}

            	// A cancelled expander wins over a result, so a playlist finished just as the
            	// cancel arrived is discarded.
            	if (expander != null && expander.isCancelled()) {
	        		// expansion cancelled, ignore the data
	            	handleExpansionError(PlaylistStatus.CANCELLED_EXPANDING, null, playlistId);
	            }
	            else if (p != null) {
	            	// playlist expanded succesfully - handle it
            		handlePlaylistExpanded(p);
            		// save it?
        			if (saveAfterExpanding) {
        				// The expanded broadcast goes out first. The status then moves from
        				// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
        				savePlaylist(p, savedFilename);
        			}
    			}
            	else {
            		// expansion error
            		handleExpansionError(PlaylistStatus.ERROR_EXPANDING, null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = i.getStringExtra(EXTRA_FILENAME);
            	// This saves whatever playlist is shared at this moment. If there is none,
            	// savePlaylist broadcasts an error.
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
        		// nothing to do here, cancellation is handled in onStartCommand()
            }
        }
    }

    
    // ----------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, ahead of the queued work,
		// which is why cancellation is done here. The intent is still passed to super, so it is
		// also queued and later reaches onHandleIntent, which ignores it.
		if (i != null) {
			if (ACTION_CANCEL.equals(i.getAction())) {
				// set cancelled
				cancelled = true;

				// stop what we're doing
				if (loader != null) {
					// stop anything loading in case that was the order
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// expander.cancel() is used here, while the loader is stopped by setting its state
				// field.
				if (expander != null) {
					// stop anything expanding in case that was the order
					expander.cancel();
				}
				
				// finish
				stopSelf();
			}
		}
    	return super.onStartCommand(i, flags, startId);
    }

    // ----------------------------------------------------------------------
    // Handle playlist loaded
    private void handlePlaylistLoaded(Playlist p, String filename) {
    	// The shared playlist is set before the broadcast, so receivers can read it through
    	// getCurrentPlaylist.
    	if (p == null) return;

    	Intent loaded = new Intent();
		loaded.setAction(BROADCAST_PLAYLIST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = p;
		loaded.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(loaded);

	}

    // ----------------------------------------------------------------------
    // Handle playlist not loaded (stale, missing or unreadable)
    private void handlePlaylistNotLoaded(String filename) {
    	// The status extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as
    	// loadPlaylist left it.
    	Intent notLoaded = new Intent();
    	notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	notLoaded.putExtra(EXTRA_STATUS, status.name());
    	notLoaded.putExtra(EXTRA_FILENAME, filename);
    	sendBroadcast(notLoaded);
    }
	
	// ----------------------------------------------------------------------
    // Handle playlist expanded
    private void handlePlaylistExpanded(Playlist p) 
    {
    	if (p == null) return;
    	
	    Intent expanded = new Intent();
	    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    expanded.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // EXPANDED is persisted before receivers are told, so a receiver that calls isExpanding
	    // sees false.
	    setStatus(PlaylistStatus.EXPANDED);
	    
	    currentPlaylist = p;
	    expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
	    sendBroadcast(expanded);
	}
	
    // ----------------------------------------------------------------------
    // Save playlist
    private void savePlaylist(Playlist p, String filename) {
    	// Saving requires a playlist and a non-empty filename. Otherwise the code falls through to
    	// the error path.
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
		
    		// Assigning the saving loader to the field, with status SAVING, means onDestroy leaves
    		// it alone.
    		loader = new Playlist.PlaylistLoader(p);	
    		try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast we're done
				Intent saved = new Intent();
				saved.setAction(Radio192164_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(Radio192164_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				
				// all done
				return;
			} 
    		catch (IOException ex) {
				// The exception is printed and control falls through to the shared error path
				// below.
				ex.printStackTrace();
			}
    	}
    	
    	// something went wrong
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// A null errorStatus keeps the ERROR_SAVING just set, and it is sent in a general error
    	// broadcast.
    	handleLoadError(null, filename);
    }

    // ----------------------------------------------------------------------
    // Set the status - and remember it in the shared preferences
    private void setStatus(PlaylistStatus s) {
    	// The field is updated first. commit() writes the preferences synchronously, so the static
    	// readers see the new status before the next step runs.
    	status = s;
    	
    	// also write out in shared prefs
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }
    
	// ----------------------------------------------------------------------
	// Handle a loading error
	private void handleLoadError(PlaylistStatus errorStatus, String filename) {
		// With a null status the current one is kept and reported unchanged.
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
    	
    	Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// status is read after any update, so the extra always holds the value just persisted.
		error.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		error.putExtra(EXTRA_FILENAME, filename);
    	}
    	sendBroadcast(error);
	}
	
	// ----------------------------------------------------------------------
	// Handle an expansion error
	private void handleExpansionError(PlaylistStatus errorStatus, String filename, String playlistId) {
    	// Same pattern as handleLoadError, with the playlist id added when it is known.
    	if (errorStatus != null) {
    		setStatus(errorStatus);
    	}
    	
    	Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		error.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		error.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(error);
	}

    //--- Intent Actions ----------------------------------------------------------
				
    // Possible actions to be fired with an intent
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.LOAD";
    /**
     * Intent actions that callers send to this service. CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.CANCEL";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED      = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Actions of the broadcasts this service sends. Each one has the default category added.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED       = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR 	              = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.ERROR";
    
    // Extras associated with the above actions / broadcasts
    public static final String EXTRA_FILENAME                 = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus constant name, which receivers can turn back with valueOf.
     */
    public static final String EXTRA_STATUS                   = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";

    /**
     * A long in milliseconds for LOAD. Without it the limit is 24 hours, and zero or less turns
     * the check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS        = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of the four string arrays that EXPAND hands to the expander.
     */
    public static final String EXTRA_FILES_RES_ID             = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID            = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * A boolean read only by EXPAND. It takes effect with EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID              = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
 
    //--- Constants for internal use ----------------------------------------------
    
    // Preference file constants
    private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager";
    /**
     * The key under which setStatus stores the status name and getStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";	
}
