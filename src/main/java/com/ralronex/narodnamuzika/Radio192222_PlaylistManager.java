/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome with a broadcast. The resulting playlist
 * is kept in a static field: EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
 * setStatus writes every status change to private SharedPreferences, so the static query helpers
 * can read the latest state from any context, even while the service is not running. A CANCEL
 * intent is handled in onStartCommand on the main thread by setting flags that the worker checks
 * around a load or expand, and onDestroy cancels pending work as well.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192222_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with callers through the accessors below and outlives each service
	 * instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; loader holds whichever loader was made last, for
	 * loading or for saving.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a CANCEL intent arrives; checked before expanding and after loading.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p;  }

	public Radio192222_PlaylistManager() {
		super("Radio192222_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192222.PlaylistManager", MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result;
		PlaylistStatus status = getStatus(context);

		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result;
		PlaylistStatus status = getStatus(context);

		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left alone while a save is in progress, because savePlaylist reuses the same
	 * field for the loader doing the save.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning())
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			// LOAD uses a default maximum age of one day, 24*60*60*1000 = 86,400,000 ms, when the
			// intent carries none.
			if("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
				final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000; 
				
				long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
	
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a CANCEL is discarded rather than made current.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(p != null) {
						if(p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = p;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcast);
						}
					} else {
						// The status extra carries the reason loadPlaylist left behind, such as
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the cases
						// apart.
						Intent broadcast = new Intent();
						broadcast.setAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcast);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}

			} else if("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				final Playlist toExpand = currentPlaylist; // get current playlist

				if(toExpand != null) {
					String playlistId = toExpand.id;

					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for id 0, so the caller must supply all four.
					int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this check; in that case savePlaylist later rejects
					// it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;

					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						if(toExpand != null) {							
							Resources res = getResources();
							if(res != null) {
								expander = new PlaylistExpander(toExpand.id, toExpand.name);

								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.basePath = toExpand.basePath;
									expander.format = toExpand.format;
									expander.genre = toExpand.genre;
									expander.artist = toExpand.artist;
		
									p = expander.expand(
											files, 
											titles, 
											descriptions, 
											trackTypes).build();
								}
							}														
						}
					}

					// Cancellation takes precedence over a built playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = p;
							broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);

							sendBroadcast(broadcast);						
						} 
						
						// Saving comes after the expanded broadcast, so the EXPANDED status is
						// then overwritten by SAVING and SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(p, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING if
				// that playlist or the filename is null.
				setStatus(PlaylistStatus.SAVING);

				Playlist toSave = currentPlaylist; // get current playlist
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				savePlaylist(toSave, filename);
			} else if("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}				
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the load completes without cancellation or failure and the data is
	 * fresh; the reason stays in status, and a failed load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		
		if(loader != null) {
			try {
				// now is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: no playlist is returned
				} else {
					// the playlist is stale if it is older than the maximum age
					long age = now - loader.timestamp;
					
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
					// the limit and the result is STALE. A timestamp in the future gives a
					// negative age, which is also STALE. A maxAgeMillis of 0 or less turns the
					// check off.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} 
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) { 
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		// try to save
		if(toSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader here lets onDestroy see status SAVING and leave this loader
			// running.
			loader = new PlaylistLoader(toSave);

			if(loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcast);						

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		} 
		
		// fail - filename invalid, playlist null, or IOException
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously before returning, so a getStatus call made after this sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences pref = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192222.PlaylistManager", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192222.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcast);
	}
}
