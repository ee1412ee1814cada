/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, keeping the
 * result in a static current playlist read through getCurrentPlaylist. Each step stores its
 * PlaylistStatus in a field and in private SharedPreferences, so the static isLoading, isExpanding
 * and isSaving checks can see progress from any ContextWrapper. Outcomes go out as LOADED,
 * NOT_LOADED, EXPANDED, SAVED or ERROR broadcasts. Expand and save both work on the playlist left
 * by an earlier load, expand or setCurrentPlaylist.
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

public class Radio192192_PlaylistManager extends IntentService {
	
	static final String SHARED_PREFERENCES_NAME = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager";
	static final String STATUS = "STATUS";

	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192192.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age when a load intent gives none: 86,400,000 ms is 24 hours.
	 */
	static final long AGE_LIMIT_MILLISECS = 86400000L;

	/**
	 * Replaced on the worker thread for each request and read on the main thread by onStartCommand
	 * and onDestroy to cancel them, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistExpander playlistExpander; 
	
	/**
	 * Shared by all instances and static callers; set after a successful load or expand, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Radio192192_PlaylistManager() { 
		super("Radio192192_PlaylistManager"); 
	} 

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the loader is neither cancelled nor failed and the stored
	 * timestamp is within ageLimit; otherwise returns null with status STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING after a cancel or failure. The clock is read before loading,
	 * so load time does not add to the age. Example: limit 86,400,000 and a timestamp 90,000,000
	 * ms old gives STALE; a limit of 0 or less skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader(); 

		if(playlistLoader != null) {

			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					
					// A stored playlist older than the limit, or dated in the future, is treated as stale
					if(ageLimit > 0 && (age < 0 || age > ageLimit)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this); 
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
		
		return playlist;
	}

	/**
	 * Returns the status last stored by any instance, or UNKNOWN if none; valueOf throws
	 * IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE); 
		
		if(sp != null && sp.contains(STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
	 * broadcast; otherwise status moves from SAVING to SAVED, or to ERROR_SAVING if the loader
	 * throws IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if(pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
				
			playlistLoader = new Playlist.PlaylistLoader(pl); 

			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
	    
					Intent local = new Intent();
	    
					local.setAction(ACTION_PLAYLIST_SAVED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
		    
					local.putExtra(EXTRA_FILENAME, filename);
		    
					sendBroadcast(local);
	    	
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns;
	 * broadcastError sends the field, so it must follow this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID extras are added only when non-null, so receivers must allow either
	 * to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent local = new Intent();
    
		local.setAction(ACTION_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
	    
		local.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			local.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(local);
	}

	static boolean isExpanding(ContextWrapper cw) {
		
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() { 
		super.onCreate(); 
	} 

	@Override
	public void onDestroy() { 
		// While saving, the loader is not cancelled, so the write can finish; the expander below
		// is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy(); 
	}

	@Override 
	protected void onHandleIntent(Intent intent) { 
		
		if (intent != null) { 
			final String action = intent.getAction(); 
			
			// LOADING is stored first so isLoading is true during the read. A cancel wins over any
			// result; a null result sends NOT_LOADED carrying the status loadPlaylist left, such
			// as STALE or NOT_FOUND.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_LIMIT_MILLISECS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, ageLimit);
					
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist == null) {
							Intent local = new Intent();
					    
							local.setAction(ACTION_PLAYLIST_NOT_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);

							local.putExtra(EXTRA_STATUS, status.name());
							local.putExtra(EXTRA_FILENAME, filename);
			    
							sendBroadcast(local);
						}
						else {
							if(playlist != null) {
								Intent local = new Intent();
								
						    	
								local.setAction(ACTION_PLAYLIST_LOADED);
								local.addCategory(Intent.CATEGORY_DEFAULT);
				    
								// The loaded playlist becomes the current one before receivers
								// hear of it.
								currentPlaylist = playlist;
								local.putExtra(EXTRA_FILENAME, filename);
				    
								sendBroadcast(local);
							}
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Needs a current playlist; without one the status becomes ERROR_EXPANDING and
				// ERROR goes out with no extras.
				setStatus(PlaylistStatus.EXPANDING);
	    	
				Playlist result = null;
				Playlist basePlaylist = currentPlaylist;
				
				if(basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					String filename = null;
					// Each of the four IDs must name a string array, since all are passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(Radio192192_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio192192_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descresResId = intent.getIntExtra(Radio192192_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(Radio192192_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save = false;
	
					filename = intent.getStringExtra(Radio192192_PlaylistManager.EXTRA_FILENAME);
					
					// Saving is only requested for a non-empty filename; a null filename passes
					// this test and is then rejected by savePlaylist.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra(Radio192192_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null) {
						Resources resources = getResources();
						
						if(resources != null) {
							// The expander takes the base playlist's ID, name, path, source, genre
							// and format, then builds from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							
							if(playlistExpander != null) {
	
								playlistExpander.basePath = basePlaylist.basePath;
								playlistExpander.source = basePlaylist.source;
								playlistExpander.genre = basePlaylist.genre;
								playlistExpander.format = basePlaylist.format;
	
								result = playlistExpander.expand(resources.getStringArray(filesResId), 
																 resources.getStringArray(titlesResId), 
																 resources.getStringArray(descresResId), 
																 resources.getStringArray(typesResId)).build();
							}
						}
					}
					
					// Cancellation wins over a built result; a null result means ERROR_EXPANDING.
					// Both errors carry the base playlist ID.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if(result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
					
						setStatus(PlaylistStatus.EXPANDED);
	
						if(result != null) {
							Intent local = new Intent();
				    	
							local.setAction(ACTION_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
			    
							// Replaces the current playlist before EXPANDED is sent and before any
							// save of this same result.
							currentPlaylist = result;
							local.putExtra(EXTRA_PLAYLIST_ID, result.id);
			    
							sendBroadcast(local);
						}
				
						if(save) {
							savePlaylist(result, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this request reaches the worker.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Radio192192_PlaylistManager.EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);

	    		
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		} 
	}

	/**
	 * Runs on the main thread as each request arrives, before queuing, so a cancel can flag and
	 * stop work the worker is doing now; the queued cancel intent then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { 
			final String action = intent.getAction(); 
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();	    		
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
