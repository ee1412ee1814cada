/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast with CATEGORY_DEFAULT. CANCEL is caught in
 * onStartCommand instead, so it can set flags that the running worker checks. Every state change
 * goes through setStatus, which also writes the state to SharedPreferences so the static getStatus
 * and isLoading, isExpanding and isSaving helpers can read it from any context. A successful load
 * or expansion replaces the static currentPlaylist. EXPAND and SAVE both work on that playlist, so
 * one must be in place first, from a LOAD or setCurrentPlaylist.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192071_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"; // String/string
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long/long
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is used when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean/boolean
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID"; // int/int
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID"; // int/int
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int/int
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int/int
    private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"; // PlaylistStatus/String
    
    private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	// Current playlist, shared across service instances
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * This in-memory copy of the persisted status is what broadcasts send as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192071_PlaylistManager() {
		super("Radio192071_PlaylistManager");
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // Set by the CANCEL action; checked while loading and expanding
	
	/**
	 * Returns the playlist only if it loaded and is fresh enough; otherwise returns null with the
	 * reason in status. On cancel or loader failure it returns null without changing status, and
	 * the caller checks for cancellation next.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		
		Playlist pl = null;
		storage = new Playlist.PlaylistLoader();
		if(storage == null) { return null; }
			
		try {
			// The time is taken before loading, so the time spent loading does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if(storage.isCancelled() || storage.hasFailed()) { return null; }
			long age = now - storage.timestamp;
			// A maxAgeMillis of 0 or less turns off the age check. A timestamp in the future gives
			// a negative age, which counts as stale. Example: with the 86,400,000 default, a file
			// saved 25 h ago has age 90,000,000, which is stale, so the method returns null.
			if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
				pl = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			ioe.printStackTrace();
		}
		// If still here with null pl, couldn't do it.
		return pl;
	}

    private static final String PLAYLIST_MANAGER_NAME = "com.ralronex.narodnamuzika.Radio192071.PlaylistManager";  
    private static final String MGR_STATUS = "STATUS"; // PlaylistStatus
    
    /**
     * Reads the status written by setStatus and falls back to UNKNOWN if none is stored. valueOf
     * throws if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Getting status from preferences in XML file
    	SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
        if(pref != null && pref.contains(MGR_STATUS)) {
        	status = PlaylistStatus.valueOf(pref.getString(MGR_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

    /**
     * A null or empty filename, or no playlist, ends with ERROR_SAVING and an error broadcast. On
     * success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	if(pl == null || filename == null || "".equals(filename)) { 
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, /* Playlist ID */ null);
    		return; 
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(pl);
		if(storage == null) { 
			// Status already set
			return; 
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, /* Playlist ID */ null);
		}
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the next step runs. That
	 * lets other components see it at once through getStatus.
	 */
	private void setStatus(PlaylistStatus stat) { 
		status = stat;
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_NAME, MODE_PRIVATE);
  		if(pref != null) {
  			SharedPreferences.Editor edit = pref.edit();
  			if(edit != null) {
				edit.putString(MGR_STATUS, status.name());
				edit.commit();
  			}
  		}
	}

	/**
	 * Receivers can use the status extra to tell which step failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Note filename will be null if expanding current (loaded or created) playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); } 
		if(playlistID != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); } 
		sendBroadcast(broadcastIntent);
	}

    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion also counts as loading here, and as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }

    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }
	

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a save in progress is not cut short when the
		// service is destroyed. Only loads and the expander are cancelled.
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) { 
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}		
		if(expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(filename, /* Playlist ID */ null);
				} else {
					Playlist pl = loadPlaylist(filename, maxage);
					// Cancellation is checked before the result, because a cancelled load also
					// returns null and must not be reported as NOT_LOADED.
					if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(filename, /* Playlist ID */ null);
					} else if(pl != null) {
						if(pl != null) { 
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		sendBroadcast(broadcastIntent);
						} 
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here says why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				// The static playlist is copied to a local first, so the expansion works on one
				// playlist even if currentPlaylist is replaced meanwhile.
				Playlist plToExpand = currentPlaylist;
				if (plToExpand != null) {
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes the empty-string test, so saveafter can be
					// true. savePlaylist then rejects the null filename with ERROR_SAVING.
					final boolean saveafter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	 
					Playlist plToSave = null;
					if(cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(/* filename */ null, (plToExpand == null ? null : plToExpand.id));
						return;
					} else if(plToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander  = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// These fields are copied from the source playlist so the expanded
								// one keeps its base path, format, genre and artist.
								expander.basePath = plToExpand.basePath;
								expander.format = plToExpand.format;
								expander.genre = plToExpand.genre;
								expander.artist = plToExpand.artist;
								
								plToSave = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						} 
					}
					if(expander != null && expander.isCancelled()) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(/* filename */ null, (plToExpand == null ? null : plToExpand.id));
					} else if(plToSave != null) {
						setStatus(PlaylistStatus.EXPANDED); 
						
						if(plToSave != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = plToSave;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plToSave.id);
				    		sendBroadcast(broadcastIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers see the
						// expansion first and then a SAVED or error broadcast. The status moves on
						// from EXPANDED to SAVING and then to the save result.
						if(saveafter) { savePlaylist(plToSave, filename); }						
					} else { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/* filename */ null, (plToExpand == null ? null : plToExpand.id));
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/* filename */ null, (plToExpand == null ? null : plToExpand.id));
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist is saved. A null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    final String action = (intent == null) ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(storage != null) { storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if(expander != null) { expander.cancel(); }
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	 
}
