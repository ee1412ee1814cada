/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code reads through
 * getLoadedPlaylist. Each action records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static is…Expanding checks can read progress without a service
 * instance. Results go out as broadcasts carrying the file name or playlist id. Failures share one
 * ERROR broadcast that reports the status reached. Cancellation arrives through onStartCommand on
 * the main thread and marks the cancelled flag, the loader and the expander; onHandleIntent checks
 * them after the blocking work returns.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service performs the playlist I/O tasks off the UI thread:
 * ACTION_LOAD: reads the playlist from a (local) file and puts it in
 * the static loadedPlaylist member. Broadcasts PLAYLIST_LOADED if loaded OK.
 * If the operation returns null, then a PLAYLIST_NOT_LOADED is broadcast
 * instead
 * ACTION_EXPAND: reads extension AudioItem data (files/titles/descriptions/types)
 * from resources (based on int arguments passed in the Intent extras) and
 * replaces the static loadedPlaylist with the expanded one.
 * Broadcasts PLAYLIST_EXPANDED if expanded OK
 * ACTION_SAVE: writes the (static) loadedPlaylist to a file
 * ACTION_CANCEL: cancels running load and expand operations and stops the service
 */
public class Radio192218_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
     * volatile; it mirrors the persisted STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced through setLoadedPlaylist, or here after a successful load or expand, always before
     * the matching broadcast is sent.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader of the current load or save so that cancel handling on the main thread can
     * reach it; savePlaylist swaps in a new instance.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; once true, later LOAD and EXPAND results are reported as cancelled
     * instead of delivered.
     */
    private volatile boolean cancelled;
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when nothing was stored; a stored
	 * name that is not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readSavedStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192218.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusStr);
			}
		}
		return ret;
	}

    static void setLoadedPlaylist(Playlist pl) {
        Radio192218_PlaylistManager.loadedPlaylist = pl;
    }

    public Radio192218_PlaylistManager() {
        super("Radio192218_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * CANCEL is acted on here because onStartCommand runs on the main thread right away, while
     * onHandleIntent would only see it after the running job ended; super still queues the intent,
     * and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
	            if (fileHandler != null) {
		            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
		            expander.cancel();
	            }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Load operations are cancelled, but while status is SAVING the loader's state is left
	 * untouched.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& fileHandler != null) {
			// cancel only load operations
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load one single playlist
            if ("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	            // Defaults to one day; zero or a negative value turns off the age check in
	            // loadPlaylist.
	            long maxPlaylistAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                final Playlist pl;
                if (playlistFileName != null && !"".equals(playlistFileName)) {
	                pl = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);

	                // Cancellation is checked after the blocking load returns, so a CANCEL that
	                // arrived during it yields CANCELLED_LOADING and an ERROR broadcast even if
	                // the file was read.
	                if (!cancelled && (fileHandler == null || !fileHandler.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                	if (pl != null) {
		                	if (pl != null) {
			                	final Intent i = new Intent();
			                	i.setAction("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                	i.addCategory(Intent.CATEGORY_DEFAULT);
			                	// The static playlist is set before sending, so receivers of
			                	// PLAYLIST_LOADED can read it through getLoadedPlaylist.
			                	Radio192218_PlaylistManager.loadedPlaylist = pl;
			                	i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
			                	sendBroadcast(i);
		                	}
	                	}
	                	else {
		                	final Intent i = new Intent();
		                	i.setAction("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                	i.addCategory(Intent.CATEGORY_DEFAULT);
		                	// STATUS carries whatever loadPlaylist left, for example STALE for an
		                	// old file or NOT_FOUND for a missing one.
		                	i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
		                	i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
		                	sendBroadcast(i);
	                	}
	                }
	                else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(playlistFileName, null);
	                }
                }
                else {
                    // A null or empty file name never starts a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(playlistFileName, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// expand the static Playlist; on success the expanded
				// Playlist replaces the static instance
				final boolean savePlaylist;
                // Read once, so a concurrent setLoadedPlaylist cannot change which playlist is
                // expanded or whose id is reported.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
					final String currentPlayListId = currentPlaylist.id;
	                final Playlist expandedPlaylist;
					final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a name
					// that is not empty.
					savePlaylist = !"".equals(playlistFileName) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    expandedPlaylist = null;
		                broadcastError(null, currentPlaylist.id);
	                    return;
	                }
	                else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current playlist's id, name, base path,
							// format, genre and artist, plus the four string arrays read from the
							// resource ids in the extras.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descrResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								expander.basePath = currentPlaylist.basePath;
								expander.format = currentPlaylist.format;
								expander.genre = currentPlaylist.genre;
								expander.artist = currentPlaylist.artist;
								expandedPlaylist = expander.expand(files, titles, descrs, types).build();
							}
							else {
			                    expandedPlaylist = null;
							}
						}
						else {
		                    expandedPlaylist = null;
						}
	                }
					else {
	                    expandedPlaylist = null;
	                }
	                // The expander's cancelled state takes priority over a built result, so a
	                // CANCEL during expansion discards that result and keeps the static playlist.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlayListId);
	                }
	                else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio192218_PlaylistManager.loadedPlaylist = expandedPlaylist;
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// Saving happens after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the ERROR_SAVING error.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, playlistFileName);
						}
	                }
	                else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, currentPlayListId);
	                }
                }
                else {
                    // loadedPlaylist is null here, so the ERROR broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

	/**
	 * Returns the playlist only when the file loaded without cancellation or failure and is fresh
	 * enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// now is taken before loading, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled()
						&& !fileHandler.hasFailed()) {
					final long lastModified = fileHandler.timestamp;
					// Example with the one-day default of 86400000 ms: a file modified 2 hours ago
					// gives 7200000 and is FRESH; one modified 25 hours ago gives 90000000 and is
					// STALE. A timestamp in the future gives a negative difference, which also
					// counts as STALE.
					if (maxAgeMillis <= 0 || (0 <= (now - lastModified) && (now - lastModified) <= maxAgeMillis)) {
						ret = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						ret = null;
						setStatus(PlaylistStatus.STALE);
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
		return ret;
	}

	/**
	 * Saves through a new loader that wraps the playlist and reports PLAYLIST_SAVED or an ERROR
	 * broadcast with ERROR_SAVING; a null playlist or a null or empty name counts as a failure
	 * without any save call.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileHandler lets onDestroy see this loader, and the SAVING status keeps
			// onDestroy from cancelling it.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					success = true;
				}
				catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
			else {
				return;
			}
		}
		else {
			success = false;
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readSavedStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192218.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor ed = prefs.edit();
		    if (ed != null) {
			    ed.putString("STATUS", status.name());
			    ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first; the file name
	 * and id are added only when not null.
	 */
	private void broadcastError(String playListFile, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.ralronex.narodnamuzika.Radio192218.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
		if (playListFile != null) {
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playListFile);
		}
		if (playlistId != null) {
			i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * These checks read the persisted status, so they work without a running service and keep
	 * reporting the last status written after it stops.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readSavedStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readSavedStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readSavedStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
