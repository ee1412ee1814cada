/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step writes a PlaylistStatus into private
 * SharedPreferences, so the static getStatus and is* helpers can read progress from any context.
 * Results are shared through the static currentPlaylist and announced with broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. Cancellation
 * arrives through onStartCommand on the main thread and works by setting flags that the worker
 * checks after each long step.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192204_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value written by setStatus, and is the status name sent in broadcasts;
	 * volatile because onDestroy reads it from another thread.
	 */
	private volatile PlaylistStatus				status;
	private volatile Playlist.PlaylistLoader	loader;
	
	private volatile Playlist.PlaylistExpander		expander;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean					cancelled;
	
	/**
	 * Static, so it outlives this service instance and is shared with every caller of getPlaylist
	 * and setPlaylist; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist						currentPlaylist;
	
	public Radio192204_PlaylistManager() {
		super("Radio192204_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or failed; the caller reads the resulting status to tell these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND instead of ERROR_LOADING; if the loader is cancelled or fails without
			// throwing, the status is left as LOADING.
			try {
				// The time is taken before the load, so the time the load itself takes does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = (now - this.loader.timestamp);
					// A max_age of zero or less turns the check off; with the default 86,400,000
					// ms, a file stamped 90,000,000 ms ago is STALE, and so is one stamped in the
					// future (negative age).
					if (max_age > 0 && (age < 0 || age > max_age)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus stored, giving UNKNOWN if none has been written yet; valueOf
	 * throws if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192204.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED, then returns; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null && !"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces this.loader, so a later CANCEL or onDestroy acts on this save loader and
			// not on any earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				/* Broadcast: PLAYLIST_SAVED */
				Intent saved = new Intent();
				saved.setAction("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast sent after
	 * this call.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192204.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", s.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra is always present; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		/* Broadcast: ERROR */
		Intent error = new Intent();
		error.setAction("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		this.sendBroadcast(error);
	}
	
	/**
	 * Same stored-status read as getStatus, reduced to a single check.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192204.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only while a LOAD or EXPAND is in progress according to the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192204.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * True only while a SAVE or EXPAND is in progress according to the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192204.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public void onDestroy() {
    	// The loader is not marked cancelled while the status is SAVING, so a save under way is
    	// not marked cancelled when the service is destroyed.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.expander != null) {
    		if (this.expander.isPending() || this.expander.isRunning())
    			this.expander.cancel();
    	}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.action.LOAD".equals(action)) {
				final String filename;
				final long max_file_age;
				// LOADING is stored before any check, so status readers see it even when the
				// filename check below fails at once.
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default maximum age is 60*60*24*1000 = 86,400,000 ms, one day.
				max_file_age = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(60 * 60 * 24 * 1000));
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, max_file_age);
				// Checked after loadPlaylist returns, so a CANCEL that arrived during the load
				// wins over any result and is reported as CANCELLED_LOADING.
				if (cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					/* Broadcast: PLAYLIST_LOADED */
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before sendBroadcast, so receivers that call getPlaylist on
						// PLAYLIST_LOADED already get the new playlist.
						Radio192204_PlaylistManager.currentPlaylist = playlist;
						
						loaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loaded);
					}
				} else {
					/* Broadcast: PLAYLIST_NOT_LOADED */
					Intent not_loaded = new Intent();
					// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without throwing.
					not_loaded.setAction("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
					not_loaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
					not_loaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(not_loaded);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				Resources resources;
				int files, titles, descriptions, track_types;
				String filename = null;
				boolean save_after = false;
				// EXPAND builds a new playlist from the current one plus four string-array
				// resources whose ids come in the intent.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = Radio192204_PlaylistManager.currentPlaylist;
				if (source == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Taken before expansion so the error broadcasts below can still name the source
				// playlist.
				String playlist_id = source.id;
				
				files = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				titles = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptions = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				track_types = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so when the flag is set, savePlaylist is
				// called and ends in ERROR_SAVING.
				save_after = (!"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, source.id);
					return;
				} else if (source != null) {
					resources = this.getResources();
					if (resources != null) {
						// The expander takes the source id and name, and the fields below copy
						// basePath, format, genre and artist, so the expanded playlist keeps the
						// source's settings.
						this.expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files_array = resources.getStringArray(files);
							String[] titles_array = resources.getStringArray(titles);
							String[] descs_array = resources.getStringArray(descriptions);
							String[] track_types_array = resources.getStringArray(track_types);
							this.expander.basePath = source.basePath;
							this.expander.format = source.format;
							this.expander.genre = source.genre;
							this.expander.artist = source.artist;
							expanded = this.expander.expand(files_array, titles_array, descs_array, track_types_array).build();
						}
					}
				}
				// Catches a CANCEL that reached the expander while expand was running.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist_id);
					return;
				}
				if (expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlist_id);
					return;
				}
				/* Playlist Expanded */
				if (expanded != null) {
					Intent result = new Intent();
					result.setAction("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED read the
					// expanded playlist through getPlaylist.
					Radio192204_PlaylistManager.currentPlaylist = expanded;
					
					result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.sendBroadcast(result);
				}
				// Runs after PLAYLIST_EXPANDED has been sent, so a save failure does not undo the
				// expansion already announced.
				if (save_after) {
					this.savePlaylist(expanded, filename);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.action.SAVE".equals(action)) {
				final String filename;
				// SAVE writes whatever playlist is current; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				this.savePlaylist((Radio192204_PlaylistManager.currentPlaylist == null ? null : Radio192204_PlaylistManager.currentPlaylist), filename);
			} else if ("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the work it cancels.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192204.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
