/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The playlist being worked on lives in a static field, so
 * it outlives each service instance and other classes read or replace it through the static
 * accessors. Every status change is committed to private SharedPreferences, which lets the static
 * status queries answer from any context. ACTION_EXPAND needs a playlist already in that field,
 * normally from an earlier ACTION_LOAD, while ACTION_CANCEL acts in onStartCommand on the main
 * thread.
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

public class Radio192195_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these tasks on the main thread
	 * while onHandleIntent creates them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and not cleared for the rest of this instance, so LOAD and EXPAND
	 * intents still queued afterwards report cancellation.
	 */
	private volatile boolean cancelled;
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager";	
	private static final String PREFS_STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.action.CANCEL";	
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192195.PlaylistManager.broadcast.ERROR";
	

	public Radio192195_PlaylistManager() {
		super("Radio192195_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns the playlist only when loading ends without cancel or failure and the file is fresh;
	 * otherwise it returns null, and a failed or cancelled load leaves the status as the caller
	 * set it. Example: maxAge 86,400,000 and a timestamp 25 hours old give fileAge 90,000,000, so
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
                long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long fileAge = now - loadTask.timestamp;
                    // A maxAge of zero or less turns the age check off; a timestamp later than now
                    // also counts as stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) { // file too old
                        setStatus(PlaylistStatus.STALE);
                    } else { // file young and fresh
                        pl = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return pl;
	}


	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none is stored; setStatus stores
	 * enum names, which valueOf turns back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}


	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	/**
	 * Saves only when a playlist and a non-empty filename are given; success ends at SAVED with a
	 * PLAYLIST_SAVED broadcast, and every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		Intent intent;
		
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(pl);
			if (loadTask == null) return;
			try {
				loadTask.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    			return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so a receiver that calls getStatus after the following
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status name goes with every error, letting receivers tell a cancelled load from a failed
	 * save; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(intent);
	}
	

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}		
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}	


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}	
	

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled on destroy unless the status is SAVING, so a
		// save under way is left to finish.
		if (status != PlaylistStatus.SAVING && loadTask != null && 
				(loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending() )) {
			expandTask.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Resources r;
		String[] files, titles, descriptions, trackTypes;
		Playlist currentPl, newPl = null;
		String id, filename;
		boolean saveAfterExpanding;
		Intent brIntent;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 	{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day default
				if (filename != null && !"".equals(filename)) {
					newPl = loadPlaylist(filename, maxAge);
					// Tested first, so a playlist that loaded before the cancel is dropped; a
					// cancelled expander left from an earlier EXPAND in this instance counts too.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || 
						(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPl != null) {
						if (newPl != null) {
							brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = newPl;
							brIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(brIntent);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						brIntent = new Intent();
						brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						brIntent.putExtra(EXTRA_STATUS, status.name());
						brIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(brIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the expansion keeps the same playlist even if
				// setCurrentPlaylist replaces the field meanwhile.
				currentPl = currentPlaylist;
				if (currentPl != null) {
			    	id = currentPl.id;
			    	// A missing resource-id extra defaults to 0, which is not a valid resource id,
			    	// so getStringArray below throws for it; callers pass all four.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	filename = intent.getStringExtra(EXTRA_FILENAME); // destination filename for caching
			    	// Saving is requested only when the caller sets the flag and the filename is
			    	// not empty.
			    	saveAfterExpanding = (!"".equals(filename)) && 
			    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					} else {
							if (currentPl != null) {
								r = getResources();
								if (r != null) {
									expandTask = new Playlist.PlaylistExpander(
											currentPl.id, currentPl.name);
									if (expandTask != null) {
						    			files = r.getStringArray(filesResId);
						    			titles = r.getStringArray(titlesResId);
						    			descriptions = r.getStringArray(descriptionsResId);
						    			trackTypes = r.getStringArray(trackTypesResId);
						    			expandTask.basePath = currentPl.basePath;
						    			expandTask.format = currentPl.format;
						    			expandTask.genre = currentPl.genre;
						    			expandTask.artist = currentPl.artist;
										newPl = expandTask.expand(files, titles, descriptions, trackTypes).build();
									}
							}
						}
					}
					// Cancellation wins over a built playlist, so a cancelled expansion never
					// replaces currentPlaylist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null) {
							brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPl;
							brIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(brIntent);
						}
						// Runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED or
						// error broadcast, moving the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)
				);				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
	    			expandTask.cancel();
				}
				// The intent still goes to super and is queued; onHandleIntent then ignores
				// ACTION_CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

}
