package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 * <p>
 * The service keeps its last {@link PlaylistStatus} in preferences and broadcasts
 * the results of its work as intents.
 */
public class Radio192203_PlaylistManager extends IntentService {
	// Some public constants
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.ralronex.narodnamuzika.Radio192203.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ralronex.narodnamuzika.Radio192203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ralronex.narodnamuzika.Radio192203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.ralronex.narodnamuzika.Radio192203.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.ralronex.narodnamuzika.Radio192203.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192203.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192203.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192203.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192203.PlaylistManager.action.CANCEL";
	public static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192203.PlaylistManager";

	// Playlist handling objects
	private static Playlist currentPlaylist = null;
	/**
	 * Written by the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, so both fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// Cancellation of loading and expanding
	private volatile boolean cancelled = false;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// API
	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio192203_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns current status of the Playlist Manager as saved in application preferences.
	 * 
	 * @return list status as a {@link PlaylistStatus} object.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {

		PlaylistStatus status = 
				PlaylistStatus.UNKNOWN;
		// The status is read back from preferences rather than the instance field, so callers
		// without a service instance see what the last run stored.
		SharedPreferences playlistPref = 
			ctx.getSharedPreferences(Radio192203_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPref != null) {
			if (playlistPref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						playlistPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;		
	}
	
	/**
	 * Convenience call for @see getStatus(). Returns <i>true</i> if last status was 
	 * <i>EXPANDING</i>.
	 *  
	 * @param ctx	Context to access the preferences.
	 * @return <i>true</i> if last status was <i>EXPANDING</i>, <i>false</i> otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (Radio192203_PlaylistManager.getStatus(ctx) ==
				PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience call for @see getStatus(). Returns <i>true</i> if last status was 
	 * <i>LOADING</i> or <i>EXPANDING</i>.
	 *  
	 * @param ctx	Context to access the preferences.
	 * @return <i>true</i> if last status was <i>LOADING</i> or <i>EXPANDING</i>, <i>false</i>
	 * 			otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Radio192203_PlaylistManager.getStatus(ctx);
		// The result reflects only the last committed status; a service that was killed mid-run
		// leaves LOADING or EXPANDING stored.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Convenience call for @see getStatus(). Returns <i>true</i> if last status was 
	 * <i>SAVING</i> or <i>EXPANDING</i>.
	 *  
	 * @param ctx	Context to access the preferences.
	 * @return <i>true</i> if last status was <i>SAVING</i> or <i>EXPANDING</i>, 
	 * 			<i>false</i> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Radio192203_PlaylistManager.getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Constructor.
	 */
	public Radio192203_PlaylistManager() {
		super("Radio192203_PlaylistManager");
	}

	/**
	 * Loads the playlist synchronously.
	 * 
	 * @param filename		name of file to load.
	 * @param maxAgeMillisecs	maximum age of list, older lists are skipped.
	 * @return			a reference to the loaded <i>Playlist</i> object or <i>null</i> if
	 * 					loading was cancelled, the list was stale or not found, or if an
	 * 					I/O error occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Create a new loader object
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the list look
				// older than it is.
				long millisecondsNow = System.currentTimeMillis();
				this.loader.load(this, filename);
		    	if (this.loader.isCancelled() || this.loader.hasFailed()) {
		    		// Cancelled
		    	} else {
		    		// Check time of last save.
					long millisecondsLastSave = this.loader.timestamp;
					// Age of the saved list; for example, saved 25 hours before now against the
					// default 24-hour limit makes it stale.
					long maxAge = (millisecondsNow - millisecondsLastSave);
					
					// Skip playlist if expired otherwise get it from loader
					if (maxAgeMillisecs > 0L && (maxAge < 0L || maxAge > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
		    	}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static void setCurrentPlaylist(Playlist plist) {
		Radio192203_PlaylistManager.currentPlaylist = plist;
	}
	
	/**
	 * Saves the specified <i>Playlist</i> file and broadcast result.
	 * 
	 * @param playlist		an <i>Playlist</i> reference.
	 * @param filename		just a string filename, not a file url.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel arriving during the save flags this loader;
			// onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent onBroadcast = new Intent();
					onBroadcast.setAction(Radio192203_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					onBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(onBroadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		// Reached on null or empty input, and also when save throws IOException, since the success
		// path returns early.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Sets status of the Playlist Manager and saves it to application preferences.
	 * 
	 * @param status	new list status as a {@link PlaylistStatus} object.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		PlaylistStatus stat = status;
		SharedPreferences playlistPref = 
				this.getSharedPreferences(Radio192203_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPref != null) {
			SharedPreferences.Editor prefEdit = playlistPref.edit();
			if (prefEdit != null) {
				prefEdit.putString("STATUS", stat.name());
				// commit() writes synchronously, so a status read right after this call sees the
				// new value.
				prefEdit.commit();
			}
		}
	}

	/**
	 * Broadcast an error along with the current status.
	 * 
	 * @param filename	the filename that was being loaded or saved when an error occurred.
	 * @param playlistId	the playlist id string that was being expanded when an error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent onBroadcast = new Intent();
		onBroadcast.setAction(Radio192203_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		onBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(onBroadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader if not saving, and cancel the expander
		if (this.status != PlaylistStatus.SAVING) {
			// Only loaders still running or pending are flagged, so one that already finished
			// keeps its state.
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		} 
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio192203_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio192203_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						Radio192203_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist plist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a list loaded just before
					// a cancel is still dropped and never made current.
					if (this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) || 
						(this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (plist != null) {
							// Playlist loaded: make it current and broadcast it with the filename extra
							if (plist != null) {
								Intent onBroadcast = new Intent();
								onBroadcast.setAction(Radio192203_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								onBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is set before the broadcast is sent,
								// so receivers can fetch it through getCurrentPlaylist().
								Radio192203_PlaylistManager.currentPlaylist = plist;
								onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_FILENAME, filename);
								this.sendBroadcast(onBroadcast);
							}
						} else {
							Intent onBroadcast = new Intent();
							onBroadcast.setAction(Radio192203_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							onBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The extra carries the status set during loading, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_STATUS, this.status.name());
							onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(onBroadcast);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Radio192203_PlaylistManager.ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist plist = Radio192203_PlaylistManager.currentPlaylist;
				if (plist != null) {
					String playlistId = plist.id;
					// A missing resource id extra falls back to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(Radio192203_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio192203_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Radio192203_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Radio192203_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio192203_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfter = 
						!"".equals(filename) && 
						intent.getBooleanExtra(Radio192203_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, plist.id);
						return;
					} else if (plist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(plist.id, plist.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] albums = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.artist = plist.artist;
								this.expander.format  = plist.format;
								this.expander.basePath  = plist.basePath;
								this.expander.genre  = plist.genre;
								newPlaylist = this.expander.expand(files, titles, albums, trackTypes).build();
							}
						}
					} 
					// An expander left over from an earlier request also counts here, since the
					// field is not cleared between intents.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								Intent onBroadcast = new Intent();
								onBroadcast.setAction(Radio192203_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								onBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded list replaces the current playlist before the
								// optional save, so ACTION_SAVE later writes the expanded version.
								Radio192203_PlaylistManager.currentPlaylist = newPlaylist;
								onBroadcast.putExtra(Radio192203_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.sendBroadcast(onBroadcast);
							}
							if (saveAfter) {
								this.savePlaylist(newPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a current playlist, which only a successful ACTION_LOAD or
					// setCurrentPlaylist provides.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Radio192203_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Save current playlist
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist plist = Radio192203_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Radio192203_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(plist, filename);
			} else if (Radio192203_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	/**
	 * The annotation comes before the Javadoc here, so tools will not attach this comment to the
	 * method.
	 */
	@Override
	/**
	 * Handles cancellations. Performed on the UI thread.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio192203_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancel loading and expanding and stop the service
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// IntentService queues work on one thread, so the cancel has to be handled here on
				// the main thread to reach a job that is already running.
				this.stopSelf();
			}
		}
		// Passing the intent on queues it for onHandleIntent too, where ACTION_CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
