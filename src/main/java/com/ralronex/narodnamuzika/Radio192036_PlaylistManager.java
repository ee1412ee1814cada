/*
 * Runs playlist jobs on an IntentService worker thread. LOAD reads a saved playlist and rejects it
 * if it is older than a maximum age. EXPAND builds a fuller playlist from the current one plus
 * string-array resources and may save it, and SAVE writes the current playlist to a file. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag the running loader or expander
 * while a job is still in progress. The working playlist lives in a static field reached through
 * getPlaylist and setPlaylist. Each setStatus call also persists the status to private
 * SharedPreferences, which the static status queries read, and outcomes go out as broadcasts, the
 * error and not-loaded ones carrying the status name.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192036_PlaylistManager extends IntentService {
	
	/**
	 * Static, so one playlist is shared by every instance and by static callers, and it outlives
	 * the service instance between jobs.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; a
	 * new instance starts at UNKNOWN here whatever is persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save; each loadPlaylist and savePlaylist call
	 * replaces it, so cancelling reaches only the most recent one.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled; 
	
	public Radio192036_PlaylistManager() {
		super("Radio192036_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can stop a job that
            // onHandleIntent is still running; the CANCEL intent is still queued and ignored
            // there.
            if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (playlistStore != null) {
            		playlistStore.state = LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish rather than cancelled, while a pending or running
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { 
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = LoaderState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.LOAD".equals(action)) { 
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a value
				// of 0 or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: even a fully loaded playlist is dropped,
					// and CANCELLED_LOADING is broadcast with the filename.
					if (cancelled || 
						(playlistStore != null && playlistStore.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) { 
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(messageIntent);
					} else { 
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getPlaylist see
							// the new playlist; the status stays FRESH from loadPlaylist.
							Radio192036_PlaylistManager.setPlaylist(playlist);
							messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(messageIntent);
						}
					}
				} else { 
					// A missing or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.EXPAND".equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio192036_PlaylistManager.getPlaylist();
				if (playlist != null) {
					// The id is kept from the current playlist so error broadcasts can name it
					// even when expansion returns null.
					String playlistId = playlist.id; 
					// Each id defaults to 0 when the extra is absent and is passed unchanged to
					// getStringArray.
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descresId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false; 
					// A null filename still reads the flag, and a requested save then fails in
					// savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Expansion builds a new playlist from the current one's id, name,
					// base path, format, genre and artist plus the string arrays.
					final boolean cancelledBefore = cancelled;
					// The flag is read before expanding because a CANCEL arriving during expansion
					// also sets it; that case is caught below through the expander's own cancelled
					// state.
					playlist = expandPlaylist(playlist, filesResId, titlesResId, descresId, trackTypesResId);
					if (cancelledBefore) {
						// already reported as cancelled by expandPlaylist
					} else if (playlistExpander != null && playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio192036_PlaylistManager.setPlaylist(playlist);
							messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(messageIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing is loaded yet, so the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.SAVE".equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or a missing or empty
				// filename yields ERROR_SAVING.
				savePlaylist(Radio192036_PlaylistManager.getPlaylist(), filename);
			} else if ("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			} 
		}
	}
	
	/**
	 * Reads the file through a new loader and accepts it only if it is not cancelled, not failed
	 * and within maxAgeMillis; otherwise it returns null, setting a status only for STALE,
	 * NOT_FOUND and ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load so reading time does not count toward the age; with maxAge
				// 86,400,000 and a timestamp 90,000,000 ms before this, the age exceeds the limit,
				// giving STALE.
				long currentTime = System.currentTimeMillis(); 
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTime - playlistStore.timestamp; 
					// A negative age means the saved timestamp lies after this time, which is also
					// treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this); 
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
	 * Returns null when the playlist is null or resources are unavailable; the four ids must name
	 * string-array resources, since getStringArray throws Resources.NotFoundException for any
	 * other id.
	 */
	private Playlist expandPlaylist(Playlist existingPlaylist, int filesResId, int titlesResId, int descrResId, int trackTypesResId) {
		Playlist playlist = null;
		// A prior CANCEL stops expansion before any work; it is reported here, and the caller
		// reports nothing more.
		if (cancelled) { 
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, existingPlaylist.id);
		} else if (existingPlaylist != null) {
			Resources appResources = getResources();
			if (appResources != null) {
				// Stored in the field before expanding so a CANCEL or onDestroy on the main thread
				// can reach it while expand runs.
				playlistExpander = new PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
				if (playlistExpander != null) {
					String[] files = appResources.getStringArray(filesResId);
					String[] titles = appResources.getStringArray(titlesResId);
					String[] descs = appResources.getStringArray(descrResId);
					String[] trackTypes = appResources.getStringArray(trackTypesResId);
					// Reads the volatile field once, so all settings and the expand call use one
					// expander.
					PlaylistExpander expander = playlistExpander;
					expander.basePath = existingPlaylist.basePath; 
					expander.format = existingPlaylist.format; 
					expander.genre = existingPlaylist.genre; 
					expander.artist = existingPlaylist.artist; 
					playlist = expander.expand(files, titles, descs, trackTypes).build(); 
				}
			}
		}
		return playlist;
	}
	
	/**
	 * Every path ends in one broadcast: PLAYLIST_SAVED after a successful write, or ERROR after a
	 * null playlist, a missing or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { 
			// While the status is SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent messageIntent = new Intent();
				messageIntent.setAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(messageIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so any component can ask without a reference to the service; it
	 * returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192036.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
	
		return playlistStatus;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192036.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.ralronex.narodnamuzika.Radio192036.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(messageIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/**
	 * Like isExpanding, this reads the persisted status rather than the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) 
		{	
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) 
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
}
