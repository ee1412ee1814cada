/*
 * Background service that loads, expands and saves playlists on one worker thread, one request at
 * a time, and reports each outcome by broadcast. LOAD reads a stored playlist through a
 * PlaylistLoader and keeps it only if it is within the requested maximum age. EXPAND builds a new
 * playlist from the current one plus string arrays from resources, and can save it afterwards;
 * SAVE writes the current playlist. The playlist passes between requests and to other components
 * through the static currentPlaylist. Every status change goes to both a volatile field and
 * SharedPreferences, so callers can poll it, and CANCEL is acted on in onStartCommand rather than
 * on the worker thread.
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

public class Radio192075_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and save on the worker thread, and read from onStartCommand and
	 * onDestroy on the main thread so they can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; onHandleIntent checks it after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	/*
	 * The status is kept both in a volatile field and in SharedPreferences, so other
	 * components can query it through getStatus().
	 * 
	 * The currently loaded playlist is kept in a static field instead of being sent
	 * with the broadcasts.
	 */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist;
	
	private static final String CLASSTAG = "com.ralronex.narodnamuzika.PlaylistManager";
	private static final String SERVICE_CLASSTAG = "com.ralronex.narodnamuzika.Radio192075.PlaylistManager";
	private static final String TAG_PREFS = SERVICE_CLASSTAG;
	
	/**
	 * Actions name the requests, and broadcasts use the same SERVICE_CLASSTAG prefix followed by
	 * .broadcast., while the extras below use the CLASSTAG prefix.
	 */
	public static final String ACTION_LOAD       = SERVICE_CLASSTAG + ".action.LOAD";
	public static final String ACTION_SAVE       = SERVICE_CLASSTAG + ".action.SAVE";
	public static final String ACTION_EXPAND     = SERVICE_CLASSTAG + ".action.EXPAND";
	public static final String ACTION_CANCEL     = SERVICE_CLASSTAG + ".action.CANCEL";
	
	public static final String KEY_STATUS                   = "STATUS";
	public static final String EXTRA_STATUS                 = CLASSTAG + ".extra.STATUS";
	public static final String EXTRA_FILENAME               = CLASSTAG + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID           = CLASSTAG + ".extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = CLASSTAG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID          = CLASSTAG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = CLASSTAG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = CLASSTAG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID            = CLASSTAG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = CLASSTAG + ".extra.SAVE_AFTER_EXPANDING";

	public Radio192075_PlaylistManager() {
		super("Radio192075_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Get the current playlist status, if available, from SharedPreferences.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when nothing has been stored yet; because it reads the stored
		// value, it reports the last status set by any run of the service.
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(KEY_STATUS, sts.name());
			sts = PlaylistStatus.valueOf(statusStr);
		}
		
		return sts;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Load a playlist from storage.
	 * @param filename
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxage_millis) {
		// Returns the playlist only when the loader neither failed nor was cancelled and the data
		// is fresh; e.g. with maxage_millis 86,400,000 and a timestamp 90,000,000 ms old, age
		// exceeds the limit, status becomes STALE and null comes back. A maxage_millis of zero or
		// less skips the age check.
		Playlist pl = null;

		// Kept in the field so a cancel arriving through onStartCommand can mark this loader while
		// load runs.
		fileStore = new Playlist.PlaylistLoader();

		if (fileStore != null) {
			try {
				long timetnow = System.currentTimeMillis();

				fileStore.load(this, filename);

				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					/* Cancelled or error. */
					; /* no-op; pl will be null. */

				} else {
					// A timestamp later than timetnow gives a negative age, which also counts as
					// stale when a limit is set.
					long age = timetnow - fileStore.timestamp;

					if ((maxage_millis > 0) && ((age < 0) || (age > maxage_millis))) {
						setStatus(PlaylistStatus.STALE);;
					} else {
						/* Good to load the full playlist. */
						pl = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				/* Doesn't exist yet.  This is not neccesarily an error. */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on failure, staleness or cancellation; the status set here is what onHandleIntent
		// puts in its PLAYLIST_NOT_LOADED broadcast.
		return pl;		
	}

	/**
	 * Save a playlist to storage.
	 * @param pl playlist to save
	 * @param fileName file to save it to
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		// A missing playlist or a null or empty name reports ERROR_SAVING without touching
		// storage; the file name extra is left out when it is null.
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field; onDestroy does not cancel it while status is SAVING.
			fileStore = new Playlist.PlaylistLoader(pl);

			if (fileStore == null) 
				return;

			try {
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// PLAYLIST_SAVED carries only the file name.
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(SERVICE_CLASSTAG + ".broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(bcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}


	/**
	 * Set status (on a volatile field and in SharedPreferences).
	 * @param sts new status
	 */
	private void setStatus(PlaylistStatus sts) {
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		this.status = sts;
		SharedPreferences prefs = getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null)) {
			SharedPreferences.Editor prefEditr = prefs.edit();

			if (prefEditr != null) {
				prefEditr.putString(KEY_STATUS, sts.name());
				prefEditr.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error, with the current status, to interested listeners.
	 * @param filename (filename)
	 * @param id (playlist id)
	 */
	private void broadcastError(String filename, String id) {
		// Reads the status field, so callers set the error status first; the status always goes
		// out, the file name and id only when non-null.
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(SERVICE_CLASSTAG + ".broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(bcastIntent);		
	}
	
	/**
	 * These checks use the stored status, not the field, so any component holding a context can
	 * call them.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		if (getStatus(cw) == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus sts = getStatus(cw);
		if (sts == PlaylistStatus.LOADING || sts == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus sts = getStatus(cw);
		if (sts == PlaylistStatus.SAVING || sts == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		/* A save in progress is left to finish. */
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// A pending or running expand is cancelled on destroy regardless of status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread for one queued intent at a time; CANCEL does nothing here.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 86400 * 1000 = 86,400,000 ms, one day.
				final long maxage_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
				
				// A missing or empty name fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxage_millis);
					// Any cancel, whether the service flag, the loader, or an expander left from
					// an earlier expand, reports CANCELLED_LOADING and drops a loaded playlist.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(SERVICE_CLASSTAG + ".broadcast.PLAYLIST_LOADED");
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								/* The loaded playlist is handed over through the static field. */
								currentPlaylist = pl;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcastIntent);
							}
						} else {
							// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell the reasons apart.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(SERVICE_CLASSTAG + ".broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by an earlier load, expand or setCurrentPlaylist;
				// with none, it ends in ERROR_EXPANDING with no playlist id.
				Playlist pl = currentPlaylist;
				String pid = null;
				Playlist expandedPl = null;

				if (pl != null) {
					pid = pl.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a file name other than empty; a missing name still
					// passes this test and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before this point stops the expand before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources rsrc = this.getResources();
						if (rsrc != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it;
							// it takes base path, format, genre and artist from the source
							// playlist.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] filenames = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descsResId);
								String[] trackTypes = rsrc.getStringArray(typesResId);
								expander.basePath = pl.basePath;
								expander.format = pl.format;
								expander.genre = pl.genre;
								expander.artist = pl.artist;
								expandedPl = 
									expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand or build wins over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);

					} else if (expandedPl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);

					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPl != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(SERVICE_CLASSTAG + ".broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so a receiver calling
							// getCurrentPlaylist gets the expanded playlist; the broadcast itself
							// carries only the id.
							currentPlaylist = expandedPl;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
							sendBroadcast(bcastIntent);
						}

						// The save comes after the EXPANDED broadcast and moves status on to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPl, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				;
				/* Done in onStartCommand. */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread as each start request arrives, before
		// queuing it, so a cancel reaches a load or expand already running on the worker instead
		// of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop once the running loader and expander have been flagged
				// as cancelled.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
