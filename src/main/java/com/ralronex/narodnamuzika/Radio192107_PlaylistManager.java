package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/******************************************************************************
 * <P>
 * INTENTS:
 * <P>
 * LOAD
 * <P>
 * Broadcast notifications: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, ERROR
 * <P>
 * If the playlist was loaded, update the static Playlist var which keeps track
 * of the currently loaded playlist, and notify all current Activities via
 * PLAYLIST_LOADED broadcast. If it could not be loaded, broadcast
 * PLAYLIST_NOT_LOADED with the status. If loading was cancelled or there was
 * no filename, broadcast ERROR.
 * <P>
 * EXPAND
 * <P>
 * Broadcast notifications: PLAYLIST_EXPANDED, ERROR
 * <P>
 * If everything is OK, broadcast PLAYLIST_EXPANDED and set currentPlaylist.  If
 * this is in response to "Save after expanding," then same as for:
 * <P>
 * SAVE
 * <P>
 * Save broadcast notifications: PLAYLIST_SAVED, ERROR
 * <P>
 * The status is also stored and can be read with readStatus().
 * <P>
 * CANCEL
 * <P>
 * Cancels the current loading or expanding and stops the service.
 *******************************************************************************/

public class Radio192107_PlaylistManager extends IntentService {
	
/******************************************************************************
 * CONSTANTS
 *******************************************************************************/
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.LOAD";
	/**
	 * The action strings are the contract with callers; changing one breaks any start request that
	 * still uses the old value.
	 */
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.ralronex.narodnamuzika.Radio192107.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
/******************************************************************************
 * STATIC MEMBERS
 *******************************************************************************/
	
	// Current playlist, set whenever a playlist is loaded or expanded.
	private static Playlist currentPlaylist;
	
/******************************************************************************
 * MEMBERS
 *******************************************************************************/

	// Loading/saving, expanding and status
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Both loading and saving reuse this field, so onDestroy and a cancel request act on whichever
	 * of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set by a cancel request on the start thread and read on the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
/******************************************************************************
 * METHODS
 *******************************************************************************/
	
	public Radio192107_PlaylistManager() {
		super("Radio192107_PlaylistManager");
		// In memory only; the persisted value is written by setStatus, so readStatus keeps
		// returning whatever the last instance stored.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long flashTime=0;
		playlistStore=new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age below is measured from when loading
				// started, not from when it finished.
				flashTime=System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (! playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// If file too old, don't load
					// If maxAge is set to 0 or negative, that means no expiration,
					// so we can load always
					flashTime = flashTime - playlistStore.timestamp;
					// A maxAge of zero or below disables expiry, so any timestamp is accepted.
					if (maxAge <= 0 || (flashTime >= 0 && flashTime <= maxAge)) {
						// At this point, we finally load the playlist
						playlist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}  else setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null means cancelled, failed, stale or not found; the status set above tells which.
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
		// When nothing has been stored yet, UNKNOWN is returned. A stored name that no longer
		// matches an enum constant makes valueOf throw.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// Current playlist should change only when broadcasting
	// Playlist loaded or expanded
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = false;
		// A null or empty playlist or filename skips saving and falls through to the ERROR_SAVING
		// path.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore=new Playlist.PlaylistLoader(playlistToSave);
			try {
				if (playlistStore != null) {
					playlistStore.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Status will be set below
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so another component reading status with readStatus
				// sees the new value as soon as this returns.
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// status must be set before calling, since the broadcast carries the current status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish even when the service is destroyed; only loading
		// and expanding are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Called with intent. It can already be busy saving, loading or expanding (in
	 * other words, and single get & expand operation must be serialized for everything
	 * to work correctly)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent == null) return;
		final String action = intent.getAction();

		// Change state to loading and try to load the playlist
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fullFilename = intent.getStringExtra(EXTRA_FILENAME);
			// If the caller gives no maximum age, the default is 86400000 ms, that is 24 hours.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (fullFilename != null && !"".equals(fullFilename)) {
				playlist = loadPlaylist(fullFilename, maxAgeMillis);
				// The cancel flags are checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even when a playlist came back.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fullFilename, null);
				} else {
					if (playlist != null) {
						// Broadcast the latest playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, just before the
							// broadcast, so listeners reading getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is FRESH never; it tells receivers why nothing was loaded:
						// STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
						// an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fullFilename);
						sendBroadcast(broadcastIntent);
					}
				}
			}  else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fullFilename, null);
			}
			
		// Expand the current playlist from resource arrays, and save it
		// afterwards if asked to
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistID = null;
			// A local copy keeps this operation on one playlist even if setCurrentPlaylist is
			// called meanwhile.
			Playlist currPlaylist = currentPlaylist;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			
			if (currPlaylist != null) {
				playlistID = currPlaylist.id;
				// An absent resource id defaults to 0, which is not a valid resource, so
				// getStringArray will throw for it.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); // Read this from intent, can be null (if we don't save after expanding)
				// A null filename passes this check; savePlaylist then rejects it and broadcasts
				// an error.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else {
					// We must expand and condense
					if (currPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
							if (playlistExpander != null) {
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Expand the playlist using real arrays from real resource strings arrays
								// Condense right after expanding by calling build()
								playlistExpander.basePath = currPlaylist.basePath;
								playlistExpander.format = currPlaylist.format;
								playlistExpander.genre = currPlaylist.genre;
								playlistExpander.artist = currPlaylist.artist;  
								// The expander takes only id and title in its constructor, so the
								// remaining header fields are copied over before expanding.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (playlist != null) {
					// This is a new playlist, so send a broadcast
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving runs only after the EXPANDED broadcast, so receivers learn of the new
					// playlist before the save outcome.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}  else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				
			} else {
				// Expanding needs a loaded playlist; without one an error is broadcast with
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Read filename from intent
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save the current playlist (an error is broadcast if the
			// playlist or the filename is missing)
			savePlaylist(currentPlaylist, filename); 
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs intents one at a time; queued
            // behind the running work it would come too late.
            if (ACTION_CANCEL.equals(action)) {
            	// Cancel any current playlist store/expand operations
            	cancelled = true;
            	if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (playlistExpander != null) playlistExpander.cancel();
            	// Stop service
            	this.stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        final int c = super.onStartCommand(intent, flags, startId);
        return c;
    }

}
