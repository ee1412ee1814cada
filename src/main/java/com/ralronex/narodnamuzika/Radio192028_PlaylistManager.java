/*
 * Runs playlist work on a worker thread: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it back to a file, with each outcome reported
 * by broadcast. The result is kept in a static field that other classes read through getPlaylist.
 * Each status change is written to a volatile field and also committed to SharedPreferences, so
 * the static getStatus and is… checks can read progress from any context without a service
 * instance. CANCEL is caught in onStartCommand on the main thread, because onHandleIntent handles
 * queued intents one at a time and could not reach work that is already running.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192028_PlaylistManager extends IntentService {
	
	/**
	 * Shared across the process: LOAD and EXPAND replace it on success, while SAVE and EXPAND read
	 * from it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio192028_PlaylistManager() {
		super("Radio192028_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. In the last
	 * two cases the status is left unchanged, so it stays LOADING, as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so age is measured from the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A maxAge of zero or less turns the check off. With the default of 86,400,000
					// ms, a file stamped 25 hours earlier has an age of 90,000,000 ms and is
					// marked STALE. A timestamp later than now gives a negative age and is also
					// marked STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN if none is stored. valueOf throws
	 * IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192028.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		
		return result;
	}
	
	static void setPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. An IOException reaches the same path. Success returns
	 * early, after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before this returns and any later
	 * getStatus call sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192028.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * The three checks below read the persisted status, so they show this service's state even
	 * from another component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save that is under way
		// keeps running.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The
				// MAX_AGE_MILLISECS extra overrides it.
				long maxAge = 24 * 60 * 60 * 1000;
				maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, using the flag set
					// by onStartCommand or the cancelled state of either helper.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status stays FRESH from loadPlaylist. The playlist is published
						// before the broadcast goes out, so receivers can call getPlaylist
						// straight away.
						if (p != null) {
	                        // playlist loaded
	                        if (p != null) {
	                        	Intent broadcast = new Intent();
	                        	broadcast.setAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        	setPlaylist(p);
	                        	broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	                        	sendBroadcast(broadcast);
	                        }
	                    } else {
	                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
	                        // ERROR_LOADING, or LOADING after a failed or cancelled load.
	                        Intent broadcast = new Intent();
	                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(broadcast);
	                    }
					}
				} else {
					// A request with no filename or an empty one fails at once, without loading.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist. Without one it ends in ERROR_EXPANDING, and
				// the broadcast carries no id.
				Playlist pl = getPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					// A missing id extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									pl.id,
	                                pl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new playlist takes its base path, format, genre and artist
								// from the current one.
								playlistExpander.basePath = pl.basePath;
	                            playlistExpander.format = pl.format;
	                            playlistExpander.genre = pl.genre;
	                            playlistExpander.artist = pl.artist;
								p = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander's own cancelled state takes precedence over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (p != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The playlist is published before the broadcast, as in LOAD.
	                        setPlaylist(p);
	                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
	                        sendBroadcast(broadcast);
	                    }
						
						// Saving runs after EXPANDED has been set and broadcast, so a save failure
						// replaces that status with ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(p, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a running
		// load or expansion. It sets the flag, cancels both helpers and stops the service. The
		// intent is still passed to super, and onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192028.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
