/*
 * Runs playlist work on an IntentService worker thread, with the action of each intent choosing
 * the work: LOAD reads a named playlist file and checks its age, EXPAND rebuilds the current
 * playlist from four string-array resources and may save it, and SAVE writes the current playlist
 * to a file. Results go out only as broadcasts. The playlist itself is kept in a static field that
 * receivers read through getCurrentPlaylist, and EXPAND and SAVE take it as input, so a playlist
 * must already have been loaded, expanded or set. Each action records its status both in a field
 * and in private SharedPreferences, and the static query methods read that from any Context.
 * CANCEL is handled in onStartCommand on the main thread, ahead of the queue, by flagging the
 * service and its running tasks; the worker notices once load or expand returns.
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

/**
 * Intents reach onHandleIntent one at a time on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the shared fields are volatile to make each thread's writes
 * visible to the other.
 */
public class Radio192131_PlaylistManager extends IntentService {
	
	/**
	 * Set only by a CANCEL intent; LOAD tests it after loading, EXPAND before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts send its name as the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so it refers to the latest one; the main thread may set its
	 * state to CANCELLED while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; within this class only a successful LOAD or
	 * EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio192131_PlaylistManager() {
		super("Radio192131_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age test
	 * passes; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the status as it was when the loader reports failure or cancellation without throwing.
	 */
	private Playlist loadPlaylist(String name, long maxAge) {
		Playlist returnValue = null;
		fileTask = new Playlist.PlaylistLoader();
		
		if (fileTask != null) {
			try {
				// Taken before the load starts, so age is measured from the start of loading
				// rather than from its end.
				long currentTime = System.currentTimeMillis();
				fileTask.load(Radio192131_PlaylistManager.this, name);

				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					
					long playlistAge = currentTime - fileTask.timestamp;
					
					// Criterion: the age of a playlist cannot be less than 0 
					//   or greater than maxAge to be considered fresh
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						// With maxAge at one day (86,400,000 ms), a timestamp 90,000,000 ms old
						// lands here and null is returned; a timestamp in the future lands here
						// too, while a maxAge of 0 or less skips the test.
						setStatus(PlaylistStatus.STALE);
					} else {
						returnValue = fileTask.getPlaylist(Radio192131_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because it is a subclass; a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnValue;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist or a null or empty file name fails before the loader is created; success
	 * sets SAVED and broadcasts PLAYLIST_SAVED with the file name, and an IOException sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist plist, String fileName) {
		if (plist == null || fileName == null || "".equals(fileName)) {
			// do not need to do anything except set status and call broadcast
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// While status is SAVING, onDestroy leaves fileTask alone, so a save in progress is not
		// cut off.
		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(plist);
		
		if (fileTask == null) {
			return;
		}
		
		try {
			fileTask.save(Radio192131_PlaylistManager.this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast saved playlist info
			Intent broadcast = new Intent();
			broadcast.setAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
			
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit blocks until the value is written, so getStatus called from another component sees
	 * the new status once this returns.
	 */
	private void setStatus(PlaylistStatus sts) {
		status = sts;
		SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.Radio192131.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum constant's name and parsed back with valueOf in getStatus, so
				// renaming a constant makes earlier stored values unreadable.
				editor.putString("STATUS", sts.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, and adds the file name and playlist id only when they are
	 * non-null, so receivers can tell which step failed and why.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			// broadcast the playlist id as well only if present
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only when status is not SAVING; the expander is cancelled
		// whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expandTask != null && 
				(expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE; CANCEL and any other action fall through and do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		boolean save;
		Playlist resultPlaylist = null;
		String action = intent.getAction();
		if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Falls back to one day when the intent has no MAX_AGE_MILLISECS extra.
			long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// A null or empty name stops here with ERROR_LOADING; when the name is null the error
			// broadcast leaves out the file name.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
				
				return;
			}

			// Runs synchronously on this thread; a CANCEL arriving meanwhile sets the flags tested
			// next, and then even a loaded playlist is discarded.
			resultPlaylist = loadPlaylist(fileName, maxAge);
			
			// Stop if the service, the loader or the expand task has been cancelled
			if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}			
			
			// Status stays FRESH as set by loadPlaylist; the broadcast carries only the file name,
			// so receivers read the playlist through getCurrentPlaylist.
			if (resultPlaylist != null) {
				
				if (resultPlaylist != null) {
					// broadcast resultPlaylist info
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// set the playlist member
					currentPlaylist = resultPlaylist;
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast(broadcast);
				}
			} else {
				// broadcast that the playlist could not be loaded
				Intent broadcast = new Intent();
				// STATUS tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// loader failed without throwing.
				broadcast.setAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				
				sendBroadcast(broadcast);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so the rest of this branch works on one playlist even if
			// setCurrentPlaylist replaces the field meanwhile.
			Playlist playlist = currentPlaylist;
			
			String playlistId = playlist == null ? null : playlist.id;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				// do not send the playlist id which will not be valid
				broadcastError(null, null);
				
				return;
			}
			
			// resource ids of the string arrays the playlist is expanded from
			int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			// save after expanding only when requested and the file name is not empty
			String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// A missing FILENAME extra gives null, which does not equal the empty string, so save
			// can still be true; savePlaylist then reports ERROR_SAVING for it.
			save = !"".equals(fileName) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false/*false by default*/);
			
			// Tested before any resource is read, so a CANCEL received while this intent waited in
			// the queue skips the expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist == null) {
					resultPlaylist = null;
				} else {
					Resources res = getResources();
					
					if (res == null) {
						resultPlaylist = null;
					} else {
						// Stored in the volatile field before expanding, so a CANCEL or onDestroy
						// on the main thread can cancel it mid-run.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// make sure defaults of the present playlist will be kept while expanding
							expandTask.basePath = playlist.basePath;
							expandTask.format = playlist.format;
							expandTask.genre = playlist.genre;
							expandTask.artist = playlist.artist;
							
							resultPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						} else {
							resultPlaylist = null;
						}
					}
				}
			}
			
			// A cancel during expansion discards the result; the id sent is that of the playlist
			// being expanded.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// do not send the file name on a cancel
				broadcastError(null, playlist.id);
				return;
			}			
			
			if (resultPlaylist != null) {
				// If save is true, status later moves from EXPANDED to SAVED or ERROR_SAVING and a
				// second broadcast follows.
				setStatus(PlaylistStatus.EXPANDED);
				
				if (resultPlaylist != null) {
					
					// broadcast playlist info
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sendBroadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					currentPlaylist = resultPlaylist;
					broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
					
					sendBroadcast(broadcast);
				}
				
				// see if the save parameter has been set to true and save
				if (save) {
					savePlaylist(resultPlaylist, fileName);
				}
			} else {
				// Reached when getResources returned null or build produced null; the id captured
				// at the start is sent.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.SAVE".equals(action)) {
			// Set here and again inside savePlaylist; with no current playlist the save fails with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL acts while
	 * earlier work is still running; the CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		String action = intent.getAction();
		if ("com.ralronex.narodnamuzika.Radio192131.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These read the stored status rather than a service instance, so they work from any Activity
	 * or Service context even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getStatus(context);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getStatus(context);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192131.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnValue;
	}

}
