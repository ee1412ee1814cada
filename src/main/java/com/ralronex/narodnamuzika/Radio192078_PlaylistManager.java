/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An EXPAND builds a
 * new playlist from the current one plus string-array resources, and a SAVE writes the current
 * playlist out. The result is kept in the static currentPlaylist, shared by every caller. Each
 * step's PlaylistStatus is held in memory and also persisted to shared preferences, so other
 * components can query it without an instance. A CANCEL is caught in onStartCommand as it arrives,
 * ahead of the queue.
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

public class Radio192078_PlaylistManager extends IntentService {
	
	/*
	 * Public constants
	 */
	
	//Actions
	public static final String ACTION_LOAD_PLAYLIST = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.CANCEL";
	
	//Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.ERROR";
	
	//Extras
	public static final String EXTRA_KEY_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_KEY_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_KEY_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/*
	 * Private members
	 */
	
	private static Playlist currentPlaylist = null;
	/**
	 * Loader and expander are written on the worker thread and cancelled from onStartCommand or
	 * onDestroy on the main thread, hence volatile; loader is replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL and never reset here, so every later LOAD or EXPAND handled by this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for their status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Constructors
	 */
	
	public Radio192078_PlaylistManager() {
		super("Radio192078_PlaylistManager");
	}

	/*
	 * Functions
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status last persisted by setStatus, so it works from any component with a context;
	 * UNKNOWN when nothing is stored yet. valueOf needs the stored string to be a PlaylistStatus
	 * constant name, as setStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one used in setStatus.
		SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192078.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Replaces the shared playlist that a later EXPAND or SAVE intent works from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * Cancels unfinished work when the service stops; the loader is left alone while the status is
	 * SAVING, so a write in progress is not cut off.
	 */
	@Override
	public void onDestroy() {
		//Stop the loader which was loading a playlist
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		//Stop the expander which was expanding a playlist
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms, one day; the
				// product fits in an int before it is widened to long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				Playlist tmpPlaylist = null;
				
				// A null or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					tmpPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a CANCEL that arrived mid-load
					// wins even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (tmpPlaylist != null) {
						if (tmpPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tmpPlaylist;
							broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// telling listeners why nothing loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
						broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist tmpPlaylist = null;
				// The shared playlist is read once, so the whole expand works from one object even
				// if setCurrentPlaylist runs meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;
				
				if (unexpandedPlaylist != null) {
					unexpandedPlaylistId = unexpandedPlaylist.id;
					
					// Each id names a string-array resource; the four arrays go to the expander
					// together.
					int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);					
					int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					boolean savePlaylist = false;
					
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					}
					
					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);								
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								// The expanded playlist inherits base path, source, artist and
								// genre from the one it expands.
								expander.basePath = unexpandedPlaylist.basePath;
								expander.source = unexpandedPlaylist.source;
								expander.artist = unexpandedPlaylist.artist;
								expander.genre = unexpandedPlaylist.genre;
								tmpPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked first, so a cancelled expand is never published even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (tmpPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (tmpPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// goes out.
							currentPlaylist = tmpPlaylist;
							broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, tmpPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// Saving runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(tmpPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever playlist is shared when this intent is handled, not when it was
				// sent.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				//Nothing to do in this scenario
			}
		}

	}
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, which lets CANCEL
	 * reach the loader or expander of the intent currently being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Check if we have received the CANCEL action;
		//if so, call the stopSelf() function.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				
				//Cancel the loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				//Cancel the expander
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service; onDestroy then repeats the cancellation for any loader or
				// expander still active.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is handed to IntentService to be queued.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Private functions
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null unless the file loads, is neither cancelled nor failed, and is within the
		// age limit; the status records which case applied.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				//if the loader has been cancelled or has failed
				if (loader.isCancelled() || loader.hasFailed()) {
					//playlist was not loaded
				} else {
					// Example: with the one-day default, a file stamped 25 hours earlier has age
					// 90,000,000 > 86,400,000 and is STALE. A future timestamp gives a negative
					// age and is also STALE; a maxAgeMillisecs of zero or less turns the check
					// off.
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this handler must come before the
				// general one for a missing file to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a CANCEL during a save marks this save loader, not an earlier
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the shared failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates memory and preferences together, so broadcast status extras and getStatus agree.
	 */
	private void setStatus(PlaylistStatus new_status) {
		//Set the status of the PlaylistManager
		status = new_status;
		
		//persist the new status
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192078.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", new_status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status current at call time, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcast);		
	}

}
