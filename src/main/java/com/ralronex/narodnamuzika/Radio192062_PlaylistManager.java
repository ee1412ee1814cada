/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll progress through the
 * static getStatus helpers. The playlist that was loaded or expanded is kept in a static field.
 * Expand and save work on whatever that field holds, so a load or setCurrentPlaylist call must
 * come first. Cancel requests are handled in onStartCommand on the main thread, which sets a flag
 * and stops the active loader or expander.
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

public class Radio192062_PlaylistManager extends IntentService {
	/* Options for PlaylistManager. See broadcastError(). Only for reference.

com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID -- Playlist errors
com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME -- Playlist errors
com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS -- Playlist errors
com.ralronex.narodnamuzika.Radio192062.PlaylistManager.broadcast.ERROR
	 */

	
	/***************************************************************************
	 * CONSTANTS
	 **************************************************************************/
	private static final String	SHARED_PREFS_NAME	= "com.ralronex.narodnamuzika.Radio192062.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String	PREFS_STATUS		= "STATUS";
	private static final String	THIS_ACTION			= "com.ralronex.narodnamuzika.Radio192062.PlaylistManager";
	private static final String	EXTRA_PREFIX		= "com.ralronex.narodnamuzika.PlaylistManager";

	public static final String	ACTION_CANCEL		= THIS_ACTION + ".action.CANCEL";
	public static final String	ACTION_EXPAND		= THIS_ACTION + ".action.EXPAND";
	public static final String	ACTION_LOAD			= THIS_ACTION + ".action.LOAD";
	public static final String	ACTION_SAVE			= THIS_ACTION + ".action.SAVE";

	// ----- Broadcast actions -----
	public static final String	PLAYLIST_LOADED		= THIS_ACTION + ".broadcast.PLAYLIST_LOADED";
	public static final String	PLAYLIST_NOT_LOADED	= THIS_ACTION + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String	PLAYLIST_EXPANDED	= THIS_ACTION + ".broadcast.PLAYLIST_EXPANDED";
	public static final String	PLAYLIST_SAVED		= THIS_ACTION + ".broadcast.PLAYLIST_SAVED";
	public static final String	ERROR				= THIS_ACTION + ".broadcast.ERROR";

	// ----- Intent Extras -----
	// ---- ALL ----
	public static final String	EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + ".extra.PLAYLIST_ID";	// String
	public static final String	EXTRA_FILENAME		= EXTRA_PREFIX + ".extra.FILENAME";		// String
	public static final String	EXTRA_STATUS		= EXTRA_PREFIX + ".extra.STATUS";		// String - PlaylistStatus name
	// ---- ACTION_LOAD ----
	public static final String	EXTRA_MAX_AGE		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";		// long
	// ---- ACTION_EXPAND ----
	// -- See Playlist.PlaylistExpander --
	public static final String	EXTRA_FILES_RES_ID						= EXTRA_PREFIX + ".extra.FILES_RES_ID";				// resource id
	public static final String	EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + ".extra.TITLES_RES_ID";				// resource id
	public static final String	EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";		// resource id
	public static final String	EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";		// resource id
	public static final String	EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";		// bool

	/***************************************************************************
	 * STATIC VARIABLES
	 **************************************************************************/
	private static Playlist		currentPlaylist;

	/***************************************************************************
	 * INSTANCE VARIABLES
	 **************************************************************************/

	private volatile PlaylistStatus 			status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset here; it is checked after a load
	 * and before an expansion starts.
	 */
	private volatile boolean					cancelled;
	
	/***************************************************************************
	 * STATIC METHODS
	 **************************************************************************/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when the preference file has no status yet; otherwise it parses the stored
	 * enum name with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		
		return result;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/***************************************************************************
	 * CONSTRUCTOR
	 **************************************************************************/
	public Radio192062_PlaylistManager() {
		super("Radio192062_PlaylistManager");
	}

	/***************************************************************************
	 * INSTANCE METHODS
	 **************************************************************************/

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader sets no status here, so the status stays LOADING
				// and the caller decides how to report it.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);	
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	/**
	 * On success this sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is set to SAVING before the loader is replaced, so onDestroy sees SAVING
			// and leaves this loader uncancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);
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
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra comes from the current field, so callers must call setStatus before this.
	 * The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(intent);
	}
	/**
	 * Reads the persisted status, so it answers from any context and not just from this service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING. A loading loader is stopped by
		// setting its state to CANCELLED directly.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time, so at most one load, expand or
		// save runs at once.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);  // default to 1 day
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation by the flag, the loader or the expander takes precedence over
					// the result. It is reported as CANCELLED_LOADING through ERROR even when a
					// playlist was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent intent1 	= new Intent();
								intent1.setAction(PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// PLAYLIST_LOADED receivers can read it with getCurrentPlaylist.
								Radio192062_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
								intent1.putExtra(EXTRA_FILENAME,	filename);
								this.sendBroadcast(intent1);
							}
						} else {
							// The status extra carries whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
							Intent intent1 	= new Intent();
							intent1.setAction(PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra(EXTRA_STATUS,	status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(intent1);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The request expands the current static playlist. With none set, it reports
				// ERROR_EXPANDING without a playlist id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					// A missing resource id extra defaults to 0.
					final int filesResId 				= intent.getIntExtra(EXTRA_FILES_RES_ID,			0);
					final int titlesResId 				= intent.getIntExtra(EXTRA_TITLES_RES_ID,			0);
					final int descriptionsResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,		0);
					final int trackTypesResId 			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,		0);
					final String filename				= intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename can still request a
					// save, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding	= ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  // must have a filename to save
					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts is reported with the source
					// playlist id, and the request stops here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] fileArray = r.getStringArray(filesResId);
								String[] titleArray = r.getStringArray(titlesResId);
								String[] descriptionArray = r.getStringArray(descriptionsResId);
								String[] trackTypeArray = r.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's base path,
								// format, genre and artist.
								expander.basePath = playlistToExpand.basePath;
								expander.format = playlistToExpand.format;
								expander.genre = playlistToExpand.genre;
								expander.artist = playlistToExpand.artist;

								// The four resource arrays are passed to expand together, and
								// build produces a new playlist that replaces the current one
								// below.
								expandedPlaylist = expander
								.expand(fileArray, titleArray, descriptionArray, trackTypeArray)
								.build();
							}
						}
					}

					// As in loading, a cancelled expander overrides any result it built.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent intent1 	= new Intent();
								intent1.setAction(PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is updated before PLAYLIST_EXPANDED is sent,
								// and the extra carries the id of the expanded playlist.
								Radio192062_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								intent1.putExtra(EXTRA_PLAYLIST_ID,	expandedPlaylist.id);
								this.sendBroadcast(intent1);
							}
							// The save runs after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);  // Checks if expandedPlaylist is null
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the current static playlist. A null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlistToSave, filename);  // Checks if playlistToSave is null
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	/**
	 * This runs on the main thread for each start, before the intent is queued. A cancel therefore
	 * acts on the request currently running instead of waiting behind it. The CANCEL intent is
	 * still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
