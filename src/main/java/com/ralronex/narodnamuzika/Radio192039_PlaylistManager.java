/*
 * Runs playlist work on a background queue: a load intent reads a saved playlist and rejects it if
 * it is older than a maximum age. An expand intent rebuilds the current playlist from four
 * string-array resources and may then save it, and a save intent writes the current playlist to a
 * file. Each step records a status both in a field and in private shared preferences, so the
 * static getStatus helpers can report progress to other components. Each step ends with a
 * broadcast naming the outcome. The loaded or expanded playlist is held in a static field shared
 * with callers, and a cancel intent is caught in onStartCommand so it can stop the running loader
 * or expander before the queue reaches it.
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

public class Radio192039_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors; it is replaced only
	 * after a successful load or expand, so a failed or cancelled run leaves the previous playlist
	 * in place.
	 */
	private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, since a save replaces it; this is why onDestroy
     * checks the status before marking it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it affects all remaining work of this
     * service instance.
     */
    private volatile boolean cancelled;
    
	public Radio192039_PlaylistManager() {
		super("Radio192039_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus stat = getStatus(context);
    	return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus stat = getStatus(context);
    	return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * reference to the running service; it returns UNKNOWN when nothing has been stored yet, and
	 * the stored text is always an enum name written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192039.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return stat;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }
	
    
    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the status check keeps a destroy during saving from
        // marking the saving loader cancelled; a load still running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one after another on the service's single worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked first, so even a playlist that did load is dropped
					// and reported as CANCELLED_LOADING once a cancel intent has arrived.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            }
					else if (playlist != null) {
						// status already set by loadPlaylist()
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast is sent, so receivers can read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					}
					else {
						// status already set by loadPlaylist()
						Intent bcastIntent = new Intent();
						// Covers a stale, missing or unreadable file or a failed loader;
						// EXTRA_STATUS tells receivers which status was in force.
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					}
				}
				else {
					// An absent or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load or expand published; with
				// none, ERROR_EXPANDING is broadcast without a filename or id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist playlist = null;
					String playlistId = oldPlaylist.id;
					// Each array resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist later reports
					// ERROR_SAVING instead of saving.
					boolean doSaving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id and name and takes over its base
							// path, format, genre and artist, while its tracks come from the four
							// arrays passed to expand.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.basePath = oldPlaylist.basePath;
								expander.format = oldPlaylist.format;
								expander.genre = oldPlaylist.genre;
								expander.artist = oldPlaylist.artist;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is detected through the expander, giving
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see the expansion
						// before a SAVED or error broadcast follows.
						if (doSaving) {
							savePlaylist(playlist, filename); // savePlaylist sets its own status
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise it returns null with
	 * the status set to STALE, NOT_FOUND or ERROR_LOADING, and no status is set here for a
	 * cancelled or failed loader.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// Taken before load, so the time spent reading does not count toward the age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (loader.isCancelled() || loader.hasFailed()) {
	                playlist = null;
	            }
	            else { // file loaded
	        		long age = now - loader.timestamp;
	                // Example with the default one-day maxage: a timestamp 25 hours old gives an
	                // age of 90,000,000 ms, above 86,400,000, so the result is STALE and no
	                // playlist is built. A timestamp later than now gives a negative age and is
	                // also stale.
	                if (maxage > 0 && (age < 0 || age > maxage)) {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else {
		                playlist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
	                }
	            }
	        }
	        catch (FileNotFoundException e) {
	        	// FileNotFoundException is caught before its superclass IOException, so a missing
	        	// file gets its own status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
		return playlist;
	}
	
	/**
	 * Writes through a new loader built around the playlist; only the success path returns early,
	 * so a bad argument or an IOException both fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    			Intent bcastIntent = new Intent();
    			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			bcastIntent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(bcastIntent);
    			return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and persists the enum name with commit(), which writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192039.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", stat.name());
				prefsEd.commit();
			}
		}
	}
	
	/**
	 * Receivers always get the current status; filename and playlist id are added only when
	 * non-null, so an expand error carries the id and a load or save error carries the filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work; the cancel intent is still passed to super
	 * and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
            // Stopping leads to onDestroy, which again cancels the loader and expander if they are
            // still running or pending.
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    // Actions accepted by this service and broadcasts sent by it
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.ERROR";

    // Extras in Intent objects
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the string arrays read by an expand intent, each passed to
     * Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a non-empty filename extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds that defaults to one day when absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
