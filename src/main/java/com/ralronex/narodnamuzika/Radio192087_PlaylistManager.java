/*
 * Runs playlist load, expand and save requests one at a time as an IntentService and reports each
 * outcome as a broadcast whose extras carry the filename, playlist id or status. A load reads a
 * stored playlist through a loader, checks its age and publishes it as the static current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources,
 * and can then save it. A save writes the current playlist to a file. Each stage records a status
 * both in a field and in private shared preferences, so static helpers can read progress from any
 * context. A cancel request is caught in onStartCommand, before it is queued, and flags the
 * running loader or expander.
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

public class Radio192087_PlaylistManager extends IntentService {

	/**
	 * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
	 */
	public static final String ACTION_LOAD = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.action.LOAD";
	
	/**
	 * Expands the current playlist using the four resource-id extras, and saves the result when
	 * EXTRA_SAVE_AFTER_EXPANDING is set and EXTRA_FILENAME is not empty.
	 */
	public static final String ACTION_EXPAND = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.action.EXPAND";
	
	/**
	 * Saves the current playlist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.action.SAVE";
	
	/**
	 * Acted on in onStartCommand as soon as it is delivered; the copy that reaches the queue does
	 * nothing.
	 */
	public static final String ACTION_CANCEL = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.action.CANCEL";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load that was not cancelled ends without a playlist; EXTRA_STATUS gives the
	 * reason, such as STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS taken from the status field at send time, plus the filename or playlist
	 * id when known.
	 */
	public static final String BROADCAST_ERROR = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS =
		"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Private preferences file that mirrors the status, so the static getters can read it without
	 * a service instance.
	 */
	private static final String PREFERENCES_NAME = 
		"com.ralronex.narodnamuzika.Radio192087.PlaylistManager";
	
	private static final String PREFS_COL_STATUS = "STATUS";

	/**
	 * Shared by all instances and read through getCurrentPlaylist; this class replaces it only
	 * after a successful load or expansion, and setCurrentPlaylist can also replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel request; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist and sets FRESH only when the loader finished and the file is young
	 * enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * status as the caller set it when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			// thisMoment is taken before load, so the time spent reading does not count toward the
			// file age.
			try {
				// do it as soon as possible
				long thisMoment = System.currentTimeMillis(); 
				
				// open the input stream and read the header
				playlistStore.load(this, fileName);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				
					// is fresh enough?
					long fileAge = thisMoment - playlistStore.timestamp;
					// Example: with the default max age of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is STALE and one stamped an hour ago is FRESH. A timestamp
					// in the future gives a negative age and is also STALE. A max age of zero or
					// less accepts any age.
					if (maxAgeMillis <= 0 
							|| (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						
						playlist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error. This catch must
				// come before the IOException catch, because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus, so it works from any component, even when no
	 * service instance is running. Returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_COL_STATUS)) {
			String name = prefs.getString(PREFS_COL_STATUS, status.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcastIntent);
				
				// we're done
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or a failed write, because a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so a getStatus call made
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = 
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_COL_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so each caller here calls setStatus first and then broadcastError.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the persisted status, so they answer for whichever request wrote it last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	public Radio192087_PlaylistManager() {
		super("Radio192087_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While saving, the loader is left alone so a save in progress is not interrupted; a pending
	 * or running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// stop now
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within a service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				
				final String playlistFileName = 
					intent.getStringExtra(EXTRA_FILENAME);

				// if missing, use the default of one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000L * 60L * 60L * 24L);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (playlistFileName != null 
						&& ! "".equals(playlistFileName)) {
	
					playlist = loadPlaylist(playlistFileName, maxAgeMillis);
					
					// A cancel flag, or a cancelled loader or expander, takes priority over any
					// result and gives CANCELLED_LOADING even if a playlist was read.
					if (! cancelled 
							&& (playlistStore == null || ! playlistStore.isCancelled()) 
							&& (playlistExpander == null || ! playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current only here, so a stale or failed
								// load leaves the previous playlist in place.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, for example STALE or
							// NOT_FOUND, or still LOADING when the loader failed without an
							// exception.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static playlist, so the whole expansion works from one source
				// even if the static field is replaced meanwhile.
				final Playlist origPlaylist = currentPlaylist;
				
				final Playlist expandedPlaylist;
				
				boolean saveProvided = false;
				
				if (origPlaylist != null) {
					final String originalPlaylistId = origPlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String playlistFileName = 
						intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Example: the save flag with an empty filename gives no save, while the flag
					// with no filename extra passes here and savePlaylist then reports
					// ERROR_SAVING.
					if (! "".equals(playlistFileName)) {
						saveProvided = saveAfterExpanding;
					}

					// A cancel that arrived before expansion starts ends the request at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
								
								// The expander takes its id and name from the original, and the
								// base path, format, genre and artist are copied across; the four
								// resource arrays passed to expand supply its entries.
								playlistExpander.basePath = origPlaylist.basePath;
								playlistExpander.format = origPlaylist.format;
								playlistExpander.genre = origPlaylist.genre;
								playlistExpander.artist = origPlaylist.artist;
								
								expandedPlaylist = playlistExpander.expand(files, 
										titles, 
										descriptions, 
										trackTypes)
											.build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							// unable to get resources
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					
					// Cancellation is checked before the result, so a cancel during expansion
					// discards any playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// the user cancelled the expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers that call getCurrentPlaylist see it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// The save runs on this same worker thread, so the status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveProvided) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					// there is no current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; if there is none, the result is ERROR_SAVING
				// and an error broadcast.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing here
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent is delivered, before it is queued, which lets a
	 * cancel reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running work it finds.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
