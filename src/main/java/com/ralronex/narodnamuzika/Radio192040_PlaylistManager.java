/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file, cancel) as
 * an IntentService, handling queued intents one at a time on a worker thread. The loaded or
 * expanded playlist is kept in a static field so other components can read it with getPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static getStatus helpers can read it from any context. Outcomes go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR. Cancel
 * requests are acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192040_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives any one service instance; replaced only after a successful load or
	 * expansion, or through setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel request and checked by the LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;
	
	public Radio192040_PlaylistManager() {
		super("Radio192040_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the saved copy
	 * is fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. On a
	 * cancel or a non-exception failure, status stays as the caller set it. The loader is kept in
	 * a field so a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist res = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age. Example:
				// maxAge 86,400,000 and saved 90,000,000 ms before gives since > maxAge, so STALE.
				// A timestamp in the future (since < 0) is also stale.
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long savedOn = loader.timestamp;
					long since = before - savedOn;
					// a non-positive max age disables the staleness check
					boolean isStale = maxAge > 0 && (since < 0 || since > maxAge);
					
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
	}
	
	/**
	 * Reads the status persisted by setStatus under the same preferences name. It is UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192040.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
	 * error broadcast. Success broadcasts PLAYLIST_SAVED with the filename. An IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = playlist == null || filename == null || "".equals(filename);
		
		if (!error) { 
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast
	 * and getStatus callers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192040.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.LOAD".equals(action)) {
			Playlist newPlaylist = null;
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Defaults to 24 hours, 86,400,000 ms.
			long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} 
			else {
				newPlaylist = loadPlaylist(filename, maxAge);

				// Checked after loading returns; any of the three cancel signals turns the result
				// into CANCELLED_LOADING, even if a playlist was loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on this success path.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} 
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		} 
		else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so the source stays fixed during expansion even if the static
			// field is replaced meanwhile.
			final Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				final String playlistId = sourcePlaylist.id;
				
				// Each resource id defaults to 0 when its extra is absent.
				int audioIds = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int audioTitles = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int audioDescs = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int audioTypes = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				// Saving needs the flag to be set; an empty filename turns it off. A null filename
				// passes this check, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A cancel that arrived before this point stops expansion before any resources are
				// read.
				boolean error = cancelled;
				
				if (error) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					if (sourcePlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null) {
								String[] audioFiles = res.getStringArray(audioIds);
								String[] audioTeasers = res.getStringArray(audioTitles);
								String[] audioTemplates = res.getStringArray(audioDescs);
								String[] trackTypes = res.getStringArray(audioTypes);
								// These four properties are copied from the source so the expanded
								// playlist keeps them.
								expander.basePath = sourcePlaylist.basePath;

								expander.format = sourcePlaylist.format;
								expander.genre = sourcePlaylist.genre;
								expander.artist = sourcePlaylist.artist;
								
								expandedPlaylist = expander.expand(audioFiles, audioTeasers, audioTemplates, trackTypes).build();
							}
						}
					}
				}
				
				// Checked before the success branch, so a cancelled expansion is never published
				// even if it produced a result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers reading getPlaylist see the new one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// This runs after the EXPANDED broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) { 
						savePlaylist(expandedPlaylist, filename);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on a null playlist or
			// a bad filename.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled. A pending or running expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the active loader or
	 * expander without waiting behind the running job. It then asks the service to stop. The
	 * intent is still passed to super, so a CANCEL is queued too and reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean cancelRequest = intent != null && "com.ralronex.narodnamuzika.Radio192040.PlaylistManager.action.CANCEL".equals(intent.getAction());
		if (cancelRequest) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
