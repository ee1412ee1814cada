/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and keeps the result in
 * the static currentPlaylist, which later calls and other components share. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions and records progress through setStatus, which
 * persists the status name so the static isBusy/isExpanding helpers can read it from any context.
 * Outcomes go out as broadcasts: loaded, not loaded, expanded or saved, or an error broadcast
 * carrying the status. CANCEL is handled in onStartCommand so it can reach work already running,
 * and EXPAND and SAVE operate on whatever LOAD or setCurrentPlaylist last stored.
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

public class Radio192217_PlaylistManager extends IntentService {
	
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192217_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; a stored string that is
	 * not an enum constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192217.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains("STATUS")) {
			String sstatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sstatus);
		}
		return status;
	}
	
	/**
	 * The field is updated before persisting, and commit writes synchronously, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192217.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null)
			return;
		edit.putString("STATUS", status.name());
		edit.commit();
	}
	
	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before broadcasting.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistid != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy for both loading and saving, because an expansion may save its
	 * result afterwards.
	 */
	static boolean isBusySaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    public Radio192217_PlaylistManager() {
        super("Radio192217_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
    }
    
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not flagged as
		// cancelled; pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
    

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            	// defaults to one day
            	final long maxage = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename fails immediately with ERROR_LOADING and no load
            	// attempt.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	} else {
            		Playlist p = loadPlaylist(filename, maxage);
            		// Cancellation wins over a loaded result, so a playlist read before CANCEL
            		// arrived is discarded; the expander field may still hold an earlier expansion
            		// from this instance, and its cancelled state also turns the load into
            		// CANCELLED_LOADING.
            		if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (p != null) {
            			if (p != null) {
	            			Intent newIntent = new Intent();
	            			newIntent.setAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            	        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	        // currentPlaylist is set before the broadcast so receivers can fetch
	            	        // it via getCurrentPlaylist.
	            	        currentPlaylist = p;
	            			newIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	            			sendBroadcast(newIntent);
            			}
            		} else {
            			Intent newIntent = new Intent();
            			newIntent.setAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            	        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The status was left by loadPlaylist, for example STALE or NOT_FOUND, and
            			// tells receivers why nothing was loaded.
            			newIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
            			newIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            			sendBroadcast(newIntent);
            		}
            	}
            } else if ("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on a local snapshot so a concurrent setCurrentPlaylist cannot swap the
            	// source mid-expansion.
            	Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
                	String sourcePlaylistId = sourcePlaylist.id;
	            	// A missing resource-id extra leaves 0, which is not a valid resource id, so
	            	// getStringArray below would throw Resources.NotFoundException.
	            	int filesresid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesresid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descrsresid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackresid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String destFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	            	// Saving needs the flag and a non-empty name; a null destFilename passes this
	            	// test but savePlaylist then rejects it with ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(destFilename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	Playlist p;
	            	// A CANCEL seen before any work starts ends the request at once with
	            	// CANCELLED_EXPANDING.
	            	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, sourcePlaylist.id);
            			return;
	            	} else if (sourcePlaylist == null) {
	            		p = null;
	            	} else {
	                	Resources r = getResources();
	                	if (r != null) {
			            	// Stored in the field so onStartCommand and onDestroy can cancel it
			            	// while expand runs; basePath, format, genre and artist are copied
			            	// from the source playlist.
			            	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			            	if (expander == null) {
			            		p = null;
			            	} else {
				            	String[] files = r.getStringArray(filesresid); 
				            	String[] titles = r.getStringArray(titlesresid);
				            	String[] descriptions = r.getStringArray(descrsresid);
				            	String[] trackTypes = r.getStringArray(trackresid);
				            	
				            	expander.basePath = sourcePlaylist.basePath;
				            	expander.format = sourcePlaylist.format;
				            	expander.genre = sourcePlaylist.genre;
				            	expander.artist = sourcePlaylist.artist;
				            	
				            	p = expander.expand(files, titles, descriptions, trackTypes).build();
			            	}
	            		} else {
		            		p = null;
	            		}
	            	}
	            	// A cancelled expansion is reported as cancelled even when build produced a
	            	// playlist.
	            	if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, sourcePlaylistId);
	            	} else if (p != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			if (p != null) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = p;
							newIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(newIntent);
            			}
	            		// Saving follows only a successful expansion, moving the status from
	            		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
				    		savePlaylist(p, destFilename);
	            	} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, sourcePlaylistId);
	            	}
            	} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if ("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// A null currentPlaylist or missing filename makes savePlaylist report
            	// ERROR_SAVING.
            	Playlist p = currentPlaylist;
            	String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            	savePlaylist(p, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach the
	 * loader and expander while onHandleIntent is busy. The cancelled flag is never reset, so
	 * later LOAD and EXPAND requests handled by this instance report cancellation; the CANCEL
	 * intent is still queued and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (fileLoader != null)
            		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
    			stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns null, with status left at LOADING, when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
    	Playlist p = null;
    	fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader == null)
    		return p;
    	try {
			long t1 = System.currentTimeMillis();
			fileLoader.load(this, filename);
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				// Age is measured from the moment before loading began. With maxage 86,400,000 and
				// a timestamp two days older than t1, age is 172,800,000, so the status is STALE
				// and null is returned; a maxage of 0 or below never marks a file stale.
				long age = t1 - fileLoader.timestamp;
				// stale when older than maxage or dated in the future
				if (maxage > 0 && (age < 0 || age > maxage)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = fileLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return p;
    }
    
	/**
	 * Replacing fileLoader lets CANCEL reach the save too. Success sets SAVED, broadcasts and
	 * returns; invalid input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
    		fileLoader = new Playlist.PlaylistLoader(p);
        	if (fileLoader == null)
        		return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent newIntent = new Intent();
    			newIntent.setAction("com.ralronex.narodnamuzika.Radio192217.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        newIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(newIntent);
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
}
