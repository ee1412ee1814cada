/*
 * A background IntentService that loads, expands and saves playlists one queued intent at a time.
 * It keeps the result in a static currentPlaylist shared across the process, and reports each
 * outcome through broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * a private SharedPreferences file, so other components can poll readStatus and its helpers
 * without binding. Cancel intents are acted on in onStartCommand, which runs on the main thread,
 * so they can flag the loader or expander while onHandleIntent is busy on the worker thread.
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

public class Radio192161_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR="com.ralronex.narodnamuzika.Radio192161.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_RESPONSE_STATUS="com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";	

	public static final String EXTRA_FILENAME="com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID="com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID="com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String KEY_PLAYLIST_MANAGER_STATUS="STATUS";	

	/**
	 * Static so it outlives any single service instance. Load and expand replace it, save reads
	 * it, and other classes reach it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * it as EXTRA_RESPONSE_STATUS.
	 */
	private volatile PlaylistStatus mStatus=PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On
	 * cancellation or failure the status is left at the LOADING value the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		mLoader=new Playlist.PlaylistLoader();
		if (mLoader!=null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now=System.currentTimeMillis();
				mLoader.load(this, filename);
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					long age=now-mLoader.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// counts as stale. Example: maxAge 86,400,000 and a file saved 25 hours ago
					// gives age 90,000,000, so it is STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist=mLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException x) {
				// Caught ahead of IOException because it is a subclass of it; a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN when nothing was
	 * stored. valueOf throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192161.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
			String statusName=prefs.getString(
					KEY_PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Based on the persisted status, so any component holding a ContextWrapper can check progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return (status==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result=false;
		PlaylistStatus status=readStatus(context);
		if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING)
			result=true;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result=false;
		PlaylistStatus status=readStatus(context);
		if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING)
			result=true;
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio192161_PlaylistManager() {
		super("Radio192161_PlaylistManager");
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok=false;
		if (playlist!=null) {
			if (filename!=null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				mLoader=new Playlist.PlaylistLoader(playlist);
				if (mLoader!=null) {
					try {
						mLoader.save(this, filename);
						ok=true;
						setStatus(PlaylistStatus.SAVED);
						Intent savedIntent=new Intent();
						savedIntent.setAction(ACTION_PLAYLIST_SAVED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(savedIntent);
					}
					catch(IOException x) {
						// Leaves ok false, so the shared failure path below reports the error.
						x.printStackTrace();
					}
				}
				else
					return;
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before the next step or broadcast,
	 * and pollers never see an older value.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus=status;
		SharedPreferences prefs=this.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192161.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(KEY_PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever mStatus holds, so callers set the specific error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent=new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_RESPONSE_STATUS, mStatus.name());
		if (filename!=null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save that is under way is not marked
		// cancelled.
		if (mStatus!=PlaylistStatus.SAVING && mLoader!=null && (mLoader.isPending() || mLoader.isRunning()))
				mLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (mExpander!=null && (mExpander.isPending() || mExpander.isRunning()))
				mExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no maximum age.
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename!=null && !"".equals(filename)) {
					Playlist playlist=loadPlaylist(filename, maxAgeMillis);
					// Checked only after loading returns. A cancel from onStartCommand, or a
					// cancelled loader or expander, overrides any playlist that was read.
					if (cancelled || (mLoader!=null && mLoader.isCancelled()) || (mExpander!=null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null result is reported with the current status, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist!=null) {
							Intent loadedIntent=new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist=playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						}
						else {
							Intent notLoadedIntent=new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_RESPONSE_STATUS, mStatus.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(notLoadedIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				if (playlist!=null) {
					String playlistId=playlist.id;
					Playlist expandedPlaylist=null;
					// All four resource ids must be supplied; 0 is not a valid id, and
					// getStringArray would throw Resources.NotFoundException.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty check; the later savePlaylist call
					// then reports ERROR_SAVING.
					boolean savePlaylist=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion starts stops here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist!=null) {
						Resources resources=getResources();
						if (resources!=null) {
							mExpander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (mExpander!=null) {
								String[] files=resources.getStringArray(filesResId);
								String[] titles=resources.getStringArray(titlesResId);
								String[] descriptions=resources.getStringArray(descriptionsResId);
								String[] trackTypes=resources.getStringArray(trackTypesResId);
								// The expander takes these shared fields from the current
								// playlist, so each track inherits the same path, artist, genre
								// and format.
								mExpander.basePath=playlist.basePath;
								mExpander.artist=playlist.artist;
								mExpander.genre=playlist.genre;
								mExpander.format=playlist.format;
								expandedPlaylist=mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any playlist that was built.
					if (mExpander!=null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist!=null) {
							Intent expandedIntent=new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers already see the expanded
							// playlist.
							currentPlaylist=expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (savePlaylist)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the front of the
				// queue.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * cancellation takes effect during a running load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (mLoader!=null)
					mLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (mExpander!=null)
					mExpander.cancel();
				// Stopping the service also triggers onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
