/*
 * An IntentService that runs the LOAD, EXPAND and SAVE actions one at a time on its worker thread
 * and reports each result as a broadcast. CANCEL is acted on at once in onStartCommand. Progress
 * is stored as a PlaylistStatus name in private SharedPreferences, so the static helpers can query
 * it from any ContextWrapper without the service instance. The static currentPlaylist links the
 * actions: LOAD fills it, EXPAND reads it as metadata and replaces it with the built playlist, and
 * SAVE writes it out. EXPAND therefore needs a prior LOAD or setCurrentPlaylist call.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192104_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; it holds the latest loader, whether that loader was created for a load or
	 * for a save.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last setStatus value; broadcastError sends it, and onDestroy checks it
	 * so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	public Radio192104_PlaylistManager() {
		super("Radio192104_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, finds the file stale
	 * or missing, or throws. On cancel or hasFailed no status is set here, so the caller's LOADING
	 * stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled()) {
					// loading aborted
					
				} else if (playlistLoader.hasFailed()) {
					// loading failed
					
				} else {
					// Age is measured from before load(), so a slow load doesn't count against
					// the file.
					long fileAge = startTime - playlistLoader.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// (negative age) counts as stale. Example: maxAge is one day, 86,400,000 ms,
					// and the file is 90,000,000 ms old, so it is STALE and null is returned.
					if (maxAgeMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliSeconds)) {
						// too old
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// read the playlist
						result = playlistLoader.getPlaylist(this);
						// FRESH is set even if getPlaylist() returns null.
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				// not found
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				// failed to load
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Falls back to UNKNOWN when no STATUS key was ever written; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192104.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusAsString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusAsString);
			}
		}
		return result;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, it ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				
				// notify listeners of the result
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastResult = new Intent();
				broadcastResult.setAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);  
				broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastResult);
				
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Writes to the same preferences file and key that readStatus reads; commit() writes
	 * synchronously, so the new status is visible once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192104.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString("STATUS", status.name());
				prefs_editor.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status field, so callers set the failure status first; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastResult = new Intent();
		broadcastResult.setAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.ERROR");
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);  
		broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastResult);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Reads the persisted status, not the field, so it works from components that have no
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so an in-progress write is not marked cancelled;
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.LOAD".equals(action)) {
            	// load the file
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            	// Defaults to one day when the caller sends no max age.
            	long maxAgeMilliSecs = intent.getLongExtra(
            			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            			DateUtils.DAY_IN_MILLIS);
            	// A missing or empty filename skips loading and is reported as ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

    				// Catches cancellation from the flag or from the loader's state; an expander
    				// left cancelled by an earlier EXPAND also counts here.
    				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
    						(playlistExpander != null && playlistExpander.isCancelled())) {
    					// loading was cancelled

    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    					
    				} else {
                    	if (playlist != null) {
                    		if (playlist != null) {
                            	Intent broadcastResult = new Intent();
                            	broadcastResult.setAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);  
                            	// Stored before broadcasting so that receivers calling
                            	// getCurrentPlaylist see the new playlist.
                            	setCurrentPlaylist(playlist);
                            	broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            	sendBroadcast(broadcastResult);
                    		}
                    	} else {
                    		// failed
                        	Intent broadcastResult = new Intent();
                        	broadcastResult.setAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);  
                        	// Status here is STALE, NOT_FOUND or ERROR_LOADING; it is FRESH if
                        	// getPlaylist returned null, or still LOADING if the loader failed
                        	// without an exception.
                        	broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        	broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        	sendBroadcast(broadcastResult);
                    	}

    				}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	
            } else if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.EXPAND".equals(action)) {
            	// expand the current playlist metadata into a complete playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Whatever the last LOAD, EXPAND or setCurrentPlaylist left here is used as
            	// metadata for the expansion.
            	Playlist metadata = currentPlaylist;
            	String playlistId = null;
            	
            	if (metadata != null) {
            		playlistId = metadata.id;
                	// All four resource ids must be supplied, because the default of 0 names no
                	// resource and getStringArray would throw Resources.NotFoundException.
                	int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int specialTrackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                	boolean saveAfterExpand = true;
                	// An empty filename turns saving off; a null filename still reads the flag and
                	// then fails in savePlaylist with ERROR_SAVING.
                	if ("".equals(filename)) {
                		saveAfterExpand = false;
                	} else {
                		saveAfterExpand = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
                	
                	// Checks for cancellation before reading resources, so a cancelled request
                	// does no expansion work.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, metadata.id);
                		return;
                		
                	} else {
                		if (metadata != null) {
                    		Resources resources = getResources();
                    		if (resources != null) {
                    			playlistExpander = new PlaylistExpander(metadata.id, metadata.name);
                    			if (playlistExpander != null) {
	                        		String[] files = resources.getStringArray(filesResId);
	                        		String[] titles = resources.getStringArray(titlesResId);
	                        		String[] descriptions = resources.getStringArray(descriptionsResId);
	                        		String[] trackTypes = resources.getStringArray(specialTrackTypesResId);
	                        		// The expander takes the id and name in its constructor; these
	                        		// four fields are copied from the metadata before expand runs.
	                        		playlistExpander.basePath = metadata.basePath;
	                        		playlistExpander.format = metadata.format;
	                        		playlistExpander.genre = metadata.genre;
	                        		playlistExpander.artist = metadata.artist;
	                        		playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    			}
                        	}
                    	}
                	}
                    	
                	// Checked before the result so that output from a cancelled expansion is
                	// dropped rather than published.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                    		
                	} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// signal completion
                		Intent broadcastResult = new Intent();
                		broadcastResult.setAction("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);  
                		if (playlist != null) {
                    		// Replaces the metadata with the expanded playlist before broadcasting
                    		// its id.
                    		setCurrentPlaylist(playlist);
                			broadcastResult.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			sendBroadcast(broadcastResult);
                		}
                		
                		// save?
                		if (saveAfterExpand) {
                			savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	} else {
            		// With no current playlist nothing can be expanded, so neither a filename nor
            		// an id is broadcast.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            	
            } else if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
            
        }
    }
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192104.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                
                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // pending or running loader or expander.
                stopSelf();
            }
        }		
				
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
