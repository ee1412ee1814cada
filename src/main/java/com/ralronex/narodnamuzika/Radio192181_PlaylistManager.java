/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent handles
 * LOAD, EXPAND and SAVE one at a time on a worker thread. onStartCommand acts on CANCEL at once on
 * the main thread: it flags the service and cancels the live loader and expander. Each step
 * records a PlaylistStatus both in the status field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress from outside the service. Results
 * go out as broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist
 * that getPlaylist returns.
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

public class Radio192181_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers of getPlaylist and setPlaylist. onHandleIntent
	 * replaces it only after a successful load or expand, so a failed request leaves the previous
	 * playlist in place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; it mirrors the value setStatus writes to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander used by the current request, kept in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and never cleared by this class, so a later LOAD or EXPAND handled by
	 * the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	

	public Radio192181_PlaylistManager() {

		super("Radio192181_PlaylistManager");

	}
	
	
	static Playlist getPlaylist() {
		
		return currentPlaylist;
	}
	
	
	/**
	 * Reads filename through a fresh loader and returns its playlist only when the saved timestamp
	 * is within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING.
	 * If the loader reports cancelled or failed without throwing, no status is set here and the
	 * caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			
			try {
			
				// Taken before the read, so elapsed measures the file's age at the start of the
				// request. Example: with maxAge one day and a timestamp two hours before now,
				// elapsed is 7,200,000 ms and the file is fresh; a timestamp after now makes
				// elapsed negative, which counts as stale.
				long now = System.currentTimeMillis();

				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.hasFailed()) {
				
					long elapsed = now - storage.timestamp;
					
					// A maxAge of zero or less turns off the age check.
					if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
									
						playlist = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					} else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException fex) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status last written by setStatus, so it works from any component without a service
	 * instance. It returns UNKNOWN if nothing is stored; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(
							"com.ralronex.narodnamuzika.Radio192181.PlaylistManager", 
							Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			if(prefs.contains("STATUS")) {
						
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	static void setPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(playlist);
			
			if (storage == null) {
				
				return;
			}
				
			try {
				
				storage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(
						"com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
						filename);

				sendBroadcast(intent);
				
				// Returns here so the shared failure path below runs only for rejected input or a
				// failed write.
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);

	}
	
	
	/**
	 * Updates the field and the preferences copy. commit writes synchronously on the calling
	 * thread, which is the worker thread for every call made from onHandleIntent.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
											"com.ralronex.narodnamuzika.Radio192181.PlaylistManager", 
											Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {

				edit.putString(
						"STATUS",
						status.name());
				
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts ERROR carrying the current status name, and adds the filename and playlist id
	 * extras only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(
				"com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			
			intent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
		}
		
		if (playlistId != null) {
			
			intent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		
		sendBroadcast(intent);
		
	}
	

	static boolean isExpanding(ContextWrapper cw) {
		
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);
		
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper cw) {
		
		PlaylistStatus status = getStatus(cw);
		
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	
	/**
	 * While saving, the loader is left running so the write can complete; otherwise a running or
	 * pending loader is marked cancelled. The expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and branches on the action
	 * string.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
				
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The loader's own cancel state counts too. loadPlaylist only reads when the
					// loader is not cancelled, so this state comes from a cancel during the
					// read.
					if (cancelled || 
						(storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
							
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", 
									filename);

							sendBroadcast(broadcast);
						}
						
					} else {
						
						// Reached when the file was stale, missing or unreadable, or when the
						// loader failed without throwing. STATUS tells which of these happened,
						// and stays LOADING in the last case.
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", 
								status.name());
						broadcast.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
								filename);

						sendBroadcast(broadcast);
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Works on a snapshot of the shared playlist; if it is null, the request ends in
				// ERROR_EXPANDING with no ids.
				Playlist working = currentPlaylist;
				
				if (working != null) {
					
					String playlistId = working.id;
					
					// All four resource ids default to 0, which names no resource. Each must name
					// a string array, or getStringArray throws Resources.NotFoundException.
					int filesId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
							0);
					
					int titlesId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					
					int descriptionsId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					
					int trackTypesId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);

					String filename = intent.getStringExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING after the expand broadcast.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					
					// A cancel that arrived before this point stops the request before any
					// resource is read.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, working.id);
						return;
					
					} else if (working != null) {
						
						Resources res = getResources();
						
						if (res != null) {
						
							expander = new Playlist.PlaylistExpander(
												working.id, 
												working.name);
							
							if (expander != null) {
								
								String[] files = res.getStringArray(filesId);
								
								String[] titles = res.getStringArray(titlesId);
								
								String[] desc = res.getStringArray(descriptionsId);
								
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								// The expander inherits these four fields from the playlist being
								// expanded.
								expander.basePath = working.basePath;
								
								expander.format = working.format;
								
								expander.genre = working.genre;
								
								expander.artist = working.artist;
								
								playlist = expander.expand(
															files, 
															titles, 
															desc,
															trackTypes).build();
							}
						}
					}
					
					// Checked after build, so a cancel that arrives during expand still
					// reports CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.ralronex.narodnamuzika.Radio192181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
	
							sendBroadcast(broadcast);
						}
						
						// Saving happens only after currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent, so the saved playlist is the expanded one.
						if (saveAfter) {
							
							savePlaylist(playlist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.SAVE".equals(action)) {
				
				// Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
		
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued. CANCEL therefore takes effect while a
	 * LOAD or EXPAND is still running on the worker thread, instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192181.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				if (storage != null) {
					
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
