/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Load reads a stored playlist file and keeps it only if
 * its timestamp is within a maximum age. Expand builds a new playlist from the current one plus
 * four string-array resources, and may then save it. Save writes the current playlist to a file.
 * The playlist being worked on lives in a static field shared across requests, and each stage is
 * recorded in a volatile field and in private shared preferences, so other components can poll it
 * through the static readers.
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

public class Radio192212_PlaylistManager extends IntentService {
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.CANCEL";

	/**
	 * Preference file that holds a single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFERENCE_NAME = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager";
	
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192212.PlaylistManager.action.EXPAND";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;

  /**
   * In-memory copy of the last stage set by setStatus; broadcastError and onDestroy read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;

	/**
	 * Replaced by each load or save, so cancel and onDestroy act on whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

  public Radio192212_PlaylistManager() {
		super("Radio192212_PlaylistManager");
	}

	/**
	 * Goes through the persisted status, so callers need no reference to a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus s = readStatus(context);
    return (s == PlaylistStatus.EXPANDING);
  }

  /**
   * Falls back to UNKNOWN when the key is absent; the stored value is always an enum name written
   * by setStatus, so valueOf can map it back.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader used for saving is left to finish so a write in progress is not cut short, while an
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a load or expand is still running; the intent still goes on to
		// onHandleIntent, which ignores it.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
        expander.cancel();
      }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, because a cancel can arrive while
					// loadPlaylist is still running.
					if (cancelled ||
							(fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only when the load succeeds.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever stage loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// Reached for a null or empty filename; no file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once into a local, so a concurrent setCurrentPlaylist
				// cannot change the base partway through.
				Playlist base = currentPlaylist;
				if (base != null) {
					String playlistID = base.id;
					// All four IDs must name existing string-array resources, because
					// getStringArray throws Resources.NotFoundException for an unknown ID, and
					// this method does not catch it.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(expandedFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
              if (expander != null) {
								// Retrieve the string arrays from the resource
								String[] files = res.getStringArray(filesID);
								String[] titles = res.getStringArray(titlesID);
								String[] descriptions = res.getStringArray(descriptionsID);
								String[] trackTypes = res.getStringArray(trackTypesID);
								// The expanded playlist takes over the base playlist's path,
								// format, genre and artist.
								expander.basePath = base.basePath;
								expander.format = base.format;
								expander.genre = base.genre;
								expander.artist = base.artist;
                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
					// Cancellation is checked first, so a cancelled expand is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The new playlist is made current before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see it.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, expandedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so a request with no current playlist still
				// records SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// done by onStartCommand()
			}
		}
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					// The exception is only printed; control falls through to the ERROR_SAVING
					// report below.
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns the loaded playlist only when it is fresh, and null otherwise, with the reason left
	 * in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the load, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				fileStore.load(this, fileName);
				// Returns null without setting a status, so it stays LOADING; onHandleIntent then
				// detects the cancel itself.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					return playlist;
				}
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
				// 90,000,000 > maxAge, so the result is STALE and null. A timestamp in the future
				// makes age negative, which is also STALE. A maxAge of 0 or less turns the check
				// off.
				long age = now - fileStore.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Updates the field and the preference together. commit writes synchronously, so once this
	 * returns, readStatus from other components sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name, so receivers can tell which stage failed, and adds the
	 * filename and playlist ID only when they are known.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
	}

}
