/*
 * Runs the playlist load, expand and save operations on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome by broadcast. Each step writes a
 * PlaylistStatus to both a field and SharedPreferences, so the static getStatus and isX helpers
 * can read the state from other components through a context. A successful load or expand replaces
 * the static currentPlaylist. EXPAND and SAVE both work on that playlist, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread: it
 * sets the cancelled flag and cancels the active loader or expander while the worker is still
 * running.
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

/**
 * IntentService to manage the playlist lifecycle:
 * loading, expanding and saving on external storage.
 */

public class Radio192048_PlaylistManager extends IntentService {

	/**
	 * Status of playlist operation
	 */
	private volatile PlaylistStatus status;
	/**
	 * Playlist loader
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Playlist expander
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile for cross-thread visibility.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The last successfully loaded playlist.
	 * Static member - so that it can be shared with the main app. process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the service.
	 */
	public Radio192048_PlaylistManager() {
		// The string names the worker thread that IntentService creates for onHandleIntent.
		super("Radio192048_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a complete playlist from the file given in @param filename 
	 * @return Playlist (if successfully loaded and not stale, else null)
	 */
	private Playlist loadPlaylist(String filename, long expiryInterval) {
		// Stays null unless the load completes uncancelled, unfailed and within the expiry
		// interval. If the loader is cancelled or fails without throwing, status is left as the
		// caller set it, for example LOADING.
		Playlist result = null;
		
		// The loader is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it CANCELLED while load runs.
		playlistStore = new Playlist.PlaylistLoader(); 
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so staleness is measured from when loading
				// started.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() &&
						!playlistStore.hasFailed()) {
					long lastUpdated = playlistStore.timestamp;

					// Example with the default one-day expiry of 86,400,000 ms: a file stamped 25
					// hours ago gives howStale = 90,000,000, which is STALE, and the method
					// returns null. A timestamp in the future gives a negative value and is also
					// STALE. An expiryInterval of 0 or less skips the check.
					long howStale = (currentTime - lastUpdated);
					if (expiryInterval > 0) {
						if (howStale < 0 || howStale > expiryInterval) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Get the status of the last (or current) operation.
	 * @param ctx - application context
	 * 
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		// Falls back to UNKNOWN when there are no prefs or no STATUS key. PlaylistStatus.valueOf
		// throws IllegalArgumentException if the stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus, or readers will
		// never see the written status.
		SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192048.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	/**
	 * Make the @param playlist the current playlist.
	 * Shared within the application's single proces.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The value set here is the source for later EXPAND and SAVE intents.
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist 'playlist' to the external storage with filename 'filename' 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					// On success the return skips the error path below. An IOException falls
					// through to ERROR_SAVING.
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Does not check for correct state transitions.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so a getStatus call made right after this returns sees
		// the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192048.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the current status, so setStatus must be called before this. The filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);		
	}
	
	/**
	 * This and the next two helpers read the persisted status, not the field, so they work from
	 * any component that has a context.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running so the save can finish. Otherwise a pending or
		// running loader, and likewise the expander, is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// If the intent carries no max-age extra, a playlist older than one day counts as
				// stale.
				final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// Load playlist
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					final Playlist.PlaylistLoader ploader = playlistStore;
					// Any of the three cancel signals wins over a loaded playlist, and
					// currentPlaylist is left unchanged.
					if (cancelled || (ploader != null && ploader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before sendBroadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra tells why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the loader failed without an exception.
						Intent broadcast = new Intent();
						broadcast.setAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of currentPlaylist, so a concurrent
				// setCurrentPlaylist does not change the source partway through.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String origID = origPlaylist.id;
					// Callers must supply all four array resource IDs; a missing extra leaves 0.
					final int filesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean origPlayListSave = false;
					// The save flag is read only for a non-empty filename. A null filename passes
					// this test ("".equals(null) is false), so a requested save then reaches
					// savePlaylist and ends in ERROR_SAVING.
					if (!"".equals(filename))
						origPlayListSave = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else {
						if (origPlaylist != null) {
							Resources publicResources = getResources();
							if (publicResources != null) {
								// The expander gets the original id and name, and the base path,
								// format, genre and artist are copied across below.
								playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if (playlistExpander != null) {
									// Expand with the tracks listed in the given resource arrays
									final String[] files = publicResources.getStringArray(filesID);
									final String[] titles = publicResources.getStringArray(titlesID);
									final String[] descriptions = publicResources.getStringArray(descriptionsID);
									final String[] trackTypes = publicResources.getStringArray(trackTypesID);
									playlistExpander.basePath = origPlaylist.basePath;
									playlistExpander.format = origPlaylist.format;
									playlistExpander.genre = origPlaylist.genre;
									playlistExpander.artist = origPlaylist.artist;
									// The four arrays are passed in parallel to expand, and build
									// produces the new playlist.
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else
									newPlaylist = null;
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}
					// A cancel arriving during expand or build wins over a built playlist, so
					// currentPlaylist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origID);
					} else if (newPlaylist != null) {
						// After EXPANDED is broadcast, an optional save moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
									newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (origPlayListSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origID);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and reports both success and failure itself.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here. Handled in onStartCommand()
			}
		}
	}

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a CANCEL can reach an
    	// operation still running on the worker. The CANCEL intent itself then reaches
    	// onHandleIntent, which does nothing with it.
    	if (intent != null) {
    		if ("com.ralronex.narodnamuzika.Radio192048.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    			cancelled = true;	    			
    			if (playlistStore != null)
    				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
    			stopSelf();
    		}
    	}

    	return super.onStartCommand(intent, flags, startId);
    }

}
