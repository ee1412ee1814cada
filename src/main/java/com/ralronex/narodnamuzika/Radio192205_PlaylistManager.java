/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) as an
 * IntentService, which handles one queued intent at a time on a worker thread. Each step records a
 * PlaylistStatus both in mStatus and in private SharedPreferences, so other components can query
 * it through the static getters without binding to the service. Results go out as broadcasts, and
 * the static mCurrentPlaylist carries the playlist between jobs. EXPAND and SAVE work on whatever
 * playlist a previous LOAD, EXPAND or setCurrentPlaylist left there. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks.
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

public class Radio192205_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus	mStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it survives between service instances. A successful LOAD or EXPAND replaces it.
	 */
	static private Playlist	mCurrentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker is using them.
	 */
	private volatile Playlist.PlaylistLoader	mLoader;
	private volatile Playlist.PlaylistExpander	mExpander;
	private volatile boolean	mCancelled;
	
	
	public Radio192205_PlaylistManager() {
	
		super("Radio192205_PlaylistManager");
	}
	
	
	static Playlist	getCurrentPlaylist() { return mCurrentPlaylist; }
	
	
	/**
	 * Reads the status last persisted by setStatus. Returns UNKNOWN when the key is absent;
	 * Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus	getStatus(ContextWrapper context) {
		
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs = context.getSharedPreferences(
										"com.ralronex.narodnamuzika.Radio192205.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
												PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean	isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND job may end
	 * with a save.
	 */
	static boolean	isLoading(ContextWrapper context) {
		
		PlaylistStatus	status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean	isSaving(ContextWrapper context) {
		
		PlaylistStatus	status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns the loaded playlist only when it is fresh enough, otherwise null. The clock is read
	 * before loading starts, and age is now minus the file timestamp. For example, with the
	 * one-day default (86400000 ms) and a file written two hours ago, age is 7200000, so the
	 * result is FRESH. A maxAge of 0 or less disables the check. A negative age (timestamp in the
	 * future) counts as STALE.
	 */
	private Playlist	loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist	newPlaylist = null;
				
		// Stored in the field so a CANCEL arriving through onStartCommand can mark this loader
		// cancelled mid-load.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try
			{
				long	now = System.currentTimeMillis();
				mLoader.load(this, filename);
				
				// When the load is cancelled or has failed, null is returned and the status is
				// left as the caller's LOADING.
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					
					long	lastModified = mLoader.timestamp, ageMs = now - lastModified;
					
					if (maxAgeMillisecs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillisecs)) {
						
						newPlaylist = mLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one. A missing file is reported as NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return newPlaylist;
	}
	
	
	static void		setCurrentPlaylist(Playlist playlist) { mCurrentPlaylist = playlist; }
	
	
	/**
	 * Writes the playlist through a PlaylistLoader built around it. Broadcasts PLAYLIST_SAVED with
	 * the filename on success, or an error broadcast carrying ERROR_SAVING otherwise.
	 */
	private void	savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The SAVING status also tells onDestroy not to cancel this loader.
		setStatus(PlaylistStatus.SAVING);
		
		mLoader = new Playlist.PlaylistLoader(playlist);
		if (mLoader == null)
			return;
		
		try
		{
			mLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent	intent = new Intent();
			intent.setAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void	setStatus(PlaylistStatus status) {
		
		mStatus = status;
		SharedPreferences	prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192205.PlaylistManager",Context.MODE_PRIVATE);
					
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Includes the current mStatus so receivers can tell which step failed. The filename and
	 * playlist-id extras are added only when non-null.
	 */
	private void	broadcastError(String filename, String playlistId) {
		
		Intent	intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
				
	}	// onCreate()
	
	
	@Override
	public void onDestroy() {
		
		if (mStatus != PlaylistStatus.SAVING) {	// never cancel a save operation
			// The loader is cancelled by setting its state directly; the expander has its own
			// cancel().
			if (mLoader != null) {
				if (mLoader.isPending() || mLoader.isRunning())
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning())
				mExpander.cancel();
		}
		
		super.onDestroy();
		
	}	// onDestroy()
	
	
	/**
	 * Runs on the worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent != null) {
			
			String	action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String	filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the sender gives no max age.
				long	maxAge = intent.getLongExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
											DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist	newPlaylist = loadPlaylist(filename, maxAge);
				
				// Any cancellation, whether from the service flag, the loader or the expander,
				// wins over the load result.
				if (!mCancelled && (mLoader == null || !mLoader.isCancelled())
						&& (mExpander == null || !mExpander.isCancelled())) {
					
					if (newPlaylist != null) {
						
						if (newPlaylist != null) {
							Intent	loadedIntent = new Intent();
							loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The current playlist is assigned before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							mCurrentPlaylist = newPlaylist;
							loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// A null playlist that was not cancelled is reported with its status, for
						// example STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed
						// quietly.
						Intent	notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", mStatus.name());
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist	sourcePlaylist = mCurrentPlaylist;
				
				if (sourcePlaylist != null) {
					String	sourceId = sourcePlaylist.id;
					
					int	filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int	titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int	descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int	trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String	saveFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// Saving needs both the flag and a filename that is not empty.
					boolean	saveAfterExpanding = !"".equals(saveFilename) // don't save if no filename
							&& intent.getBooleanExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					
					Playlist	expandedPlaylist = null;
					
					// A cancel seen before expansion starts aborts without touching resources.
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					
					// Expand and save
					
					else if (sourcePlaylist != null) {
						
						Resources	res = getResources();
						if (res != null) {
							
							mExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (mExpander != null) {
								
								String[]	files = res.getStringArray(filesResId),
											titles = res.getStringArray(titlesResId),
											descriptions = res.getStringArray(descriptionsResId),
											trackTypes = res.getStringArray(trackTypesResId);
								
								// The expanded playlist inherits these fields from the source.
								mExpander.basePath = sourcePlaylist.basePath;
								mExpander.source = sourcePlaylist.source;
								mExpander.artist = sourcePlaylist.artist;
								mExpander.genre = sourcePlaylist.genre;
								
								expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes)
																.build();
							}
						}
					}
					
					// Cancellation is checked before success, so a playlist built after a cancel
					// is discarded.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent	intent2 = new Intent();
							intent2.setAction("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							
							mCurrentPlaylist = expandedPlaylist;
							intent2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(intent2);
						}
						
						// The save happens after the EXPANDED broadcast, so receivers hear about
						// the expansion before the save finishes.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				}
				else {
					// Reached when no current playlist exists, so the error broadcast has no
					// filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.SAVE".equals(action)) {
				
				// Saves whatever playlist is current at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(mCurrentPlaylist,
							intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL can reach a job already in
	 * progress instead of waiting in the queue behind it. The intent is still passed to super, so
	 * it is queued and later reaches the empty CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String	action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192205.PlaylistManager.action.CANCEL".equals(action)) {
				
				mCancelled = true;
				
				if (mLoader != null)
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (mExpander != null)
					mExpander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}	// Radio192205_PlaylistManager
