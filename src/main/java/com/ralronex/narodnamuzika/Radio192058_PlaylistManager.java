/*
 * Runs as an IntentService that loads, expands and saves one playlist, held in a static field, and
 * reports each outcome by broadcast intent. onHandleIntent works on one intent at a time and
 * dispatches on its action: LOAD reads a file through Playlist.PlaylistLoader and keeps the result
 * only if it is recent enough, EXPAND builds a new playlist from string-array resources plus the
 * current playlist's metadata, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through the static helpers. A CANCEL intent is handled in onStartCommand, which flags the
 * running loader or expander; LOAD and EXPAND check those flags once their work returns.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192058_PlaylistManager extends IntentService {
	
	
	
	/**
	 * Volatile because loadPlaylist and savePlaylist replace it on the worker thread, while
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set to true by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * building anything.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras; components outside this
	 * service read the copy kept in shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist; it
	 * is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * PlaylistManager maintains a single playlist statically in memory.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}
	
	/**
	 * Reads the playlist from the given file, accepting it only if it is
	 * not older than maxAgeMillis.
	 * 
	 * @param filename
	 * @param maxAgeMillis a value of zero or less accepts a playlist of any age
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long nowMillis = System.currentTimeMillis();
    			playlistStorage.load(this, filename);    								    			
    			// The caller has already set LOADING, so a cancelled or failed load leaves LOADING
    			// in place.
    			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
    				// No playlist is returned and the status is left as it is.
    			} else {
    				// Example: a file stamped 10 hours ago with the one-day default gives
    				// 36,000,000 ≤ 86,400,000, so it is FRESH; a timestamp in the future gives a
    				// negative age and is STALE unless maxAgeMillis ≤ 0.
    				long playlistAgeMillis = (nowMillis - playlistStorage.timestamp);
    				if ((maxAgeMillis <= 0) ||  ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
    					pl = playlistStorage.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; it yields NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192058.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ps = PlaylistStatus.valueOf(statusStr);
		}
		return ps;
	}
	
	/**
	 * Sets a playlist object as this service's currently handled
	 * playlist.
	 * 
	 * @param pl
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast;
	 * success gives SAVED followed by a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			// Set again here because EXPAND calls this method directly without setting SAVING
			// first.
			setStatus(PlaylistStatus.SAVING);			
			playlistStorage = new Playlist.PlaylistLoader(pl);				
			try {
			    if (playlistStorage != null) {		
			    	playlistStorage.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
		    		Intent saveCompleteIntent = new Intent();
		    		saveCompleteIntent.setAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		saveCompleteIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		    		sendBroadcast(saveCompleteIntent);
			    }
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the playlist status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192058.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			Editor e = sp.edit();
			if (e != null) {
				// The constant's name is stored, and readStatus turns it back into the constant
				// with valueOf.
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}


	/**
	 * The extra carries the current status, so callers must call setStatus before this method for
	 * receivers to see the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorInfoIntent = new Intent();
		errorInfoIntent.setAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.ERROR");
		errorInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorInfoIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());		
		if (filename != null) {
			errorInfoIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorInfoIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorInfoIntent);
	}
	
	
	
	
	/*
	 * Uses the status stored in the shared preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus cur_status = readStatus(context);
		return ((cur_status == PlaylistStatus.LOADING) || (cur_status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus cur_status = readStatus(context);
		return ((cur_status == PlaylistStatus.SAVING)  || (cur_status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The name is given to IntentService's worker thread.
	 */
	public Radio192058_PlaylistManager() {
		super("Radio192058_PlaylistManager");		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {	
			final String action = intent.getAction();
			/* Actions:
			 *     load, save, expand and cancel
			 */             
			if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.LOAD".equals(action)) {			
				setStatus(PlaylistStatus.LOADING);
				
				Playlist pl = null;
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// When the extra is missing, a playlist up to one day old is accepted.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				} else {
				    pl = loadPlaylist(filename, maxPlaylistAgeMillis);

					// Any of three cancellation sources discards the loaded playlist and reports
					// CANCELLED_LOADING instead.
					if (!cancelled && ((playlistStorage == null) || !playlistStorage.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
					    if (pl != null) {
					    	if (pl != null) {
					    		Intent loadCompleteIntent = new Intent();
					    		loadCompleteIntent.setAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    		loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Let the playlist be owned by PlaylistManager.
					    		currentPlaylist = pl;
					    		loadCompleteIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					    		sendBroadcast(loadCompleteIntent);
					    	}
					    } else {				    			    	
				    		// The status extra tells receivers the reason, e.g. STALE, NOT_FOUND
				    		// or ERROR_LOADING, or still LOADING when the loader failed without
				    		// throwing.
				    		Intent notLoadedIntent = new Intent();
				    		notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
				    		notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				    		sendBroadcast(notLoadedIntent);				        
					    }                                    
					} else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
						
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source playlist partway through.
				final Playlist oldpl = currentPlaylist;
				String oldplid;
				String newplid;
				if (oldpl != null) {					 
					oldplid = oldpl.id;

					Playlist newpl = null;
					
					// Missing resource ids default to 0 and are passed as they are to
					// getStringArray.
					final int fileNamesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename also passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {											
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldplid);
			    		// Returns without building or saving anything.
			    		return;
					} else if (oldpl != null) {			
						final Resources resources = this.getResources();
						if (resources != null) {									
							playlistExpander = new Playlist.PlaylistExpander(oldpl.id, oldpl.name);
							if (playlistExpander != null) {
								final String[] fileNames = resources.getStringArray(fileNamesId);
								final String[] trackTitles = resources.getStringArray(trackTitlesId);
								final String[] trackDescriptions = resources.getStringArray(trackDescriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								// The metadata is copied from the old playlist so the expanded one
								// keeps its base path, format, genre and artist.
								playlistExpander.basePath = oldpl.basePath;
								playlistExpander.format = oldpl.format;
								playlistExpander.genre = oldpl.genre;
								playlistExpander.artist = oldpl.artist;

								Playlist.PlaylistExpander expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes);
								
								newpl = expandedPlaylist.build();
							}
						}	
										
					}
					// Checked after build returns, so a cancel that arrives during expansion
					// discards the new playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldplid);
					} else {					
						if (newpl != null) {	
							setStatus(PlaylistStatus.EXPANDED);
							// Announce the expanded playlist.
							if (newpl != null) {
					    		Intent expandCompleteIntent = new Intent();
					    		expandCompleteIntent.setAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    		expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Replaced before the broadcast, so receivers that call
					    		// getCurrentPlaylist see the expanded playlist.
					    		currentPlaylist = newpl;
					    		
					    		newplid = newpl.id;
					    		expandCompleteIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newplid);
					    		sendBroadcast(expandCompleteIntent);
							}
														
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so the status then moves on
								// to SAVED or ERROR_SAVING.
								savePlaylist(newpl, filename);
							}
						}  else {
					    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					    	broadcastError(null, oldplid);
						}
					}
				} else {
					// With no current playlist there is no id to report, so both error extras are
					// left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(pl, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.CANCEL".equals(action)) {				
				// Cancelling is handled in onStartCommand.
			}
		}		
	}

	@Override
	public void onCreate() {
		super.onCreate();				
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while onHandleIntent is busy, which is why a cancel is
		// signalled through flags and not queued.
		if ((intent != null) && ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {				
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save that is in progress can
		// finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}		
		super.onDestroy();
	}	
}
