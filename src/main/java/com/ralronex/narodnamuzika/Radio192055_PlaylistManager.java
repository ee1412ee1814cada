/*
 * Runs playlist loading, saving and expanding as queued jobs on the IntentService worker thread,
 * driven by intents with the LOAD, SAVE, EXPAND and CANCEL actions, and reports each outcome by
 * broadcast. The working playlist lives in a static field: a load or expand replaces it, and a
 * save writes it out. Every status change is also committed to private SharedPreferences under the
 * key STATUS. Other components can therefore query progress through the static isLoading, isSaving
 * and isExpanding helpers without binding. Cancellation arrives through onStartCommand on the main
 * thread and reaches the running job through volatile flags on the loader and expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192055_PlaylistManager extends IntentService {
	
	/**
	 * Also forms the prefix of the action strings and the name of the SharedPreferences file used
	 * for the status.
	 */
	public static final String PACKAGE_NAME = "com.ralronex.narodnamuzika.Radio192055";
		
	/**
	 * Actions accepted by the service; CANCEL is acted on only in onStartCommand.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts sent back, each with CATEGORY_DEFAULT and, where known, the file name or playlist
	 * id as extras.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	
	/**
	 * The four *_RES_ID extras name string-array resources used by EXPAND, and EXTRA_STATUS
	 * carries a PlaylistStatus name.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
	 * static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the latest loader and expander so onStartCommand and onDestroy can cancel the job in
	 * progress from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Shared with other components through getCurrentPlaylist and setCurrentPlaylist; being
	 * static, it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;	
	
	public Radio192055_PlaylistManager() {
		super(Radio192055_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	} 
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running instance,
	 * and returns UNKNOWN when nothing is stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(Radio192055_PlaylistManager.PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when it is fresh enough, otherwise null with the reason left in
	 * the status. Example: with the one-day default of 86,400,000 ms and a file stamped two hours
	 * ago, the age is 7,200,000 ms, so the result is FRESH. A stamp three days old, or one in the
	 * future giving a negative age, yields STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist pl = null;	
		
		playlistLoader = new Playlist.PlaylistLoader();
				
		if (playlistLoader != null) {
			try {
				long tsNow = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// If the loader was cancelled or failed without throwing, no status is set here,
				// so it stays as the caller left it, LOADING in onHandleIntent.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					long ageMillisecs = tsNow - playlistLoader.timestamp;
					// a non-positive max age disables the staleness check
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			

		}
		
		return pl;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end at ERROR_SAVING and an
	 * error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing this loader lets onDestroy see the save. The SAVING status set just before
			// keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(Radio192055_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(fileName, null);		
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any following broadcast and
	 * receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);		
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so callers must call setStatus first; the file name and id
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio192055_PlaylistManager.ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING is reported as loading here and as saving by isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();			
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so an
		// in-progress save is not interrupted. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();				
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// A null or empty file name fails with ERROR_LOADING before any file access.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);			
			// Cancellation outranks the load result: even a playlist that was read is dropped and
			// CANCELLED_LOADING is reported.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (pl != null) {								
				if (pl != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Radio192055_PlaylistManager.ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
					// The playlist becomes current before the broadcast, so receivers can read it
					// through getCurrentPlaylist.
					currentPlaylist = pl;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(Radio192055_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static currentPlaylist holds; the intent carries no playlist.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_EXPAND.equals(action)) {
			// Builds a new playlist from the string arrays named by the extras, makes it current
			// and optionally saves it.
			setStatus(PlaylistStatus.EXPANDING); 
			Playlist pl = currentPlaylist;
			Playlist plExpanded = null;
			String plId;
			if (pl != null) {
				plId = pl.id;
				// A missing resource id extra defaults to 0, which getStringArray cannot resolve,
				// so callers must pass all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name is excluded here; a null name still passes and is then
				// rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// A CANCEL that arrived before this job started stops it before any resources are
				// read.
				if (!cancelled) {
					if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId); 
								// The expanded playlist keeps the source playlist's base path,
								// format, genre and artist.
								playlistExpander.basePath = pl.basePath;
								playlistExpander.format = pl.format;
								playlistExpander.genre = pl.genre;
								playlistExpander.artist = pl.artist; 				
								plExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();	
							}					
						}
					}					
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
								
				// Cancellation is checked before the result, so a built playlist is discarded if
				// the expander was cancelled.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
				} else if (plExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (plExpanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Radio192055_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
						currentPlaylist = plExpanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
						sendBroadcast(broadcast);
					}
					// Runs only after EXPANDED has been broadcast, and moves the status on to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(plExpanded, fileName);					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}				
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither file name nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, (String)null);				
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would see it only after the current job ends. The flags set here are
			// read by the running job.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to super and so queued for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
