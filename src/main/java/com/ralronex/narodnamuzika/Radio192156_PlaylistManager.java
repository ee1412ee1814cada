/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing one Playlist through a static field that LOAD and EXPAND replace and SAVE writes out.
 * Each step records its progress through setStatus, both in the volatile status field and in a
 * private shared-preferences file, so static helpers such as getStatus and isLoadingOrExpanding
 * can read it from other components. Results go out as broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A CANCEL intent is caught in
 * onStartCommand on the main thread, which marks the current loader or expander cancelled and
 * stops the service.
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

public class Radio192156_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent on the main thread and read by the worker thread, hence
	 * volatile; nothing here resets it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Most recent loader, used for both loading and saving; onStartCommand and onDestroy reach it
	 * from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Most recent expander, created per EXPAND request and cancelled from the main thread by
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Process-wide playlist shared across service instances and with callers of getLoadedPlaylist
	 * and setLoaded; SAVE writes this list and EXPAND uses it as its source.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * Returns the playlist only when loading finished without cancel or failure and the file is
	 * fresh enough; otherwise returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in status
	 * for those cases. An oldAfter of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(final String filename, final long oldAfter) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startDate = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when this load began. Example: with the default
					// oldAfter of DateUtils.DAY_IN_MILLIS (86,400,000) and a stored timestamp
					// 172,800,000 ms before startDate, age exceeds oldAfter and the result is
					// STALE.
					final long age = startDate - loader.timestamp;
					
					// A negative age means the stored timestamp lies after startDate, which is
					// also treated as stale; a stale file's contents are not returned.
					if (oldAfter > 0 && (age < 0 || age > oldAfter)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Get the last known status of a playlist manager operation
	 * from the shared preferences.
	 * 
	 * @param context the context
	 * @return the last known status as defined in the 
	 * {@link PlaylistStatus} enumeration
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Defaults to UNKNOWN when nothing has been stored yet; the stored string is turned back
		// into a constant with valueOf, so the key must hold an enum name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192156.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Sets the contained Playlist object to the method argument.
	 *  
	 * @param list the new list
	 */
	static void setLoaded(Playlist list) {	loadedPlaylist = list; }
	
	/**
	 * A null list or a null or empty filename goes straight to ERROR_SAVING and an ERROR broadcast
	 * carrying the filename; an IOException from save ends the same way. On success the status
	 * becomes SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(final Playlist list, final String filename) {
		boolean savedOK = false;
		if (list != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL arriving during the save reaches this
			// loader; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSaved = new Intent();
					playlistSaved.setAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSaved);
				} catch (IOException e2) {
					e2.printStackTrace();
					savedOK = false;
				}
			} else {
				savedOK = false;
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes the field first, then persists the name with commit, which writes synchronously so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = 
			getSharedPreferences("com.ralronex.narodnamuzika.Radio192156.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Always includes the current status name so receivers can tell which step ended the request;
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent saveError = new Intent();
		saveError.setAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.ERROR");
		saveError.addCategory(Intent.CATEGORY_DEFAULT);
		saveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { saveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename); }
		if (id != null) { saveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id); }
		sendBroadcast(saveError);		
	}
	
	/**
	 * Checks the Playlist manager status in the shared preferences and returns true 
	 * if the status is {@link PlaylistStatus#EXPANDING EXPANDING}.
	 * 
	 * @param context the context.
	 * @return true if the last know status was EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the Playlist manager status in the shared preferences and returns true 
	 * if the status is {@link PlaylistStatus#LOADING LOADING}
	 * or {@link PlaylistStatus#EXPANDING EXPANDING}.
	 * 
	 * @param context the context.
	 * @return true if the last know status was LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the Playlist manager status in the shared preferences and returns true 
	 * if the status is {@link PlaylistStatus#SAVING SAVING}
	 * or {@link PlaylistStatus#EXPANDING EXPANDING}.
	 * 
	 * @param context the context.
	 * @return true if the last know status was SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Initializes the PlaylistManager IntentService.
	 */
	public Radio192156_PlaylistManager() { super("Radio192156_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is left untouched while status is SAVING, so stopping the service does not mark
	 * an in-progress save as cancelled; the expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		// cancel any pending work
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
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
	 * EXPAND and SAVE never overlap with each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		String plid = "";
		Playlist list = null;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any check so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without a max-age extra, files older than one day count as stale.
				final long oldAfter = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					list = loadPlaylist(filename, oldAfter);
					// A CANCEL that arrives mid-load yields CANCELLED_LOADING and an ERROR
					// broadcast, and any list returned is discarded.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (list != null) {
						if (list != null) {
							final Intent loaded = new Intent();
							loaded.setAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers of PLAYLIST_LOADED can fetch it with getLoadedPlaylist.
							loadedPlaylist = list;
							loaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else {
						// Reached when loadPlaylist returned null without cancellation; the STATUS
						// extra carries what it left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent notLoaded = new Intent();
						notLoaded.setAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}	
				} else {
					// A null or empty filename is an error before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist already held in loadedPlaylist; with none loaded it
				// fails at once with ERROR_EXPANDING and no id.
				list = loadedPlaylist;
				if (list != null) {
					// The id is kept before expanding so the error broadcasts below can still name
					// the playlist when list ends up null.
					plid = list.id;

					// Resources.getStringArray throws NotFoundException for an id that does not
					// exist, so a caller must supply each of the four array ids.
					final int filesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
					// than the empty string; savePlaylist then deals with a null filename.
					final boolean save = !"".equals(filename) &&
					           intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Returns early when a CANCEL was already received, without building a new
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					} else if (list != null) {
						final Resources r = getResources();
						if (r != null) {
							// The expander starts from the source list's id and name; basePath,
							// format, artist and genre are copied over before expand and build
							// produce a new Playlist.
							expander = new Playlist.PlaylistExpander(list.id, list.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesId);
								final String[] titles = r.getStringArray(titlesId);
								final String[] descrs = r.getStringArray(descrsId);
								final String[] types = r.getStringArray(typesId);
								expander.basePath = list.basePath;
								expander.format = list.format;
								expander.artist = list.artist;
								expander.genre = list.genre;
	
								list = expander.expand(files, titles, descrs, types).build();
							} else {
								list = null;
							}
						} else {
							list = null;
						}
					}
					
					// An expander cancelled during expand reports CANCELLED_EXPANDING with the
					// saved id, whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (list != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						if (list != null) {
							final Intent expanded = new Intent();
							expanded.setAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful expansion replaces the shared playlist; receivers
							// get its id, not a filename.
							loadedPlaylist = list;
							expanded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", list.id);
							sendBroadcast(expanded);
						}
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever loadedPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING if it is null.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy instead of waiting its turn; stopSelf then leads to onDestroy, and the CANCEL
	 * intent itself is still passed on and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
