/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and keeps the resulting playlist in a static field that other components read and replace
 * through the static accessors. Each step records a PlaylistStatus in a field and in private
 * shared preferences, so readStatus and the isXxx helpers can report progress from any context.
 * Results go out as broadcasts with CATEGORY_DEFAULT: loaded, not loaded, expanded, saved, or
 * error with the status name attached. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the service and the active loader or expander before stopping the service.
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
 * A background {@link android.app.Service} used to load/save an existing playlist or expand a new 
 * playlist using the given one (expanded playlists may also be saved afterwards).
 */
public class Radio192146_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist shared with callers. LOAD and EXPAND replace it only when they finish
	 * without cancellation and yield a non-null playlist, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread uses it; it refers to the loader of the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset within this instance; it is checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns the last status written by setStatus, or UNKNOWN when nothing is stored yet. The
	 * stored string must be a PlaylistStatus constant name, because valueOf throws
	 * IllegalArgumentException for any other text.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
		// The last status is kept in the shared prefs of this service
        final SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192146.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String s = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
            
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads the persisted status again on every call, so EXPANDING counts as both
	 * loading and saving for callers.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attaches the current status name so receivers can tell which step failed and why; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
	    final Intent i = new Intent();
        i.setAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
		    i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is not flagged while the status is SAVING; a load in progress
		// is marked cancelled so its result is reported as CANCELLED_LOADING.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage
				.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		// IntentService hands over intents one at a time on its worker thread, so LOAD, EXPAND and
		// SAVE requests never overlap within this service.
		if (i != null) {
			final String action = i.getAction();
			if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The age limit defaults to one day; a value of zero or less turns off the
				// staleness check in loadPlaylist.
				final long maxAge = i.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) 
					        || (playlistExpander != null && playlistExpander.isCancelled())) {
					    // unable to complete for some reason
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
						    // Broadcast Intent to notify listeners that the given playlist filename has 
							// been loaded
							final Intent bi = new Intent();
							bi.setAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist
							Radio192146_PlaylistManager.currentPlaylist = playlist;
							bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bi);
						}
					} else {
					    // Broadcast Intent to notify listeners that the attempt to load the user playlist 
                        // file has failed.
                        final Intent bi = new Intent();
                        bi.setAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bi);
					}
				} else {
					// unable to complete for some reason
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.EXPAND".equals(action)) {
				// Now generate a new playlist from the current one and the given resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; its id is kept for error broadcasts even after
				// currentPlaylist is replaced.
				final Playlist oldPlaylist = Radio192146_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					final String oldPlaylistId = oldPlaylist.id;
					// Each of the four ids must name a string-array resource; an absent extra
					// defaults to 0.
					final int filesId = i.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
			        final int titlesId = i.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
			        final int descriptionsId = i.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesId = i.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = i.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && 
					    i.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the request without touching
					// the current playlist.
					if (cancelled) {
	    				// unable to complete for some reason
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
	                    return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							final Playlist.PlaylistExpander expander = playlistExpander = 
							    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The expanded playlist keeps the old id and name and inherits
								// base path, format, genre and source from the playlist it
								// replaces.
								expander.basePath = oldPlaylist.basePath;
				                expander.format = oldPlaylist.format;
				                expander.genre = oldPlaylist.genre;
				                expander.source = oldPlaylist.source;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel from onStartCommand or onDestroy during expansion yields
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
		                // unable to complete for some reason
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
						    // Broadcast Intent to notify listeners that the PlaylistExpander has created a new 
							// tracklist instead
							final Intent bi = new Intent();
							bi.setAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist
							Radio192146_PlaylistManager.currentPlaylist = newPlaylist;
							bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(bi);
						}
						// Save the expanded playlist?
			            if (saveAfterExpanding) {
			                // The save moves the status from EXPANDED through SAVING to SAVED or
			                // ERROR_SAVING and sends its own broadcast.
			                savePlaylist(newPlaylist, filename);
			            }
					} else {
					    // unable to complete for some reason
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, oldPlaylistId);
					}
				} else {
				    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio192146_PlaylistManager.currentPlaylist;
				final String filename = i.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Writes the shared current playlist; when none is held or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is fresh enough. Otherwise it
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status left
	 * unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;	
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to its age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
				    final long fileAge = currentTimeMillis - playlistStorage.timestamp;
					// A timestamp later than now gives a negative age and counts as stale.
					// Example: maxAge 86,400,000 and a file saved two days ago give an age of
					// 172,800,000, which is above the limit, so the status becomes STALE and null
					// is returned.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) { 
					    // File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
			    // Playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {	
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId) {
		if (i != null) {
			final String action = i.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent waits until the current request ends, so cancelling here is what
			// reaches a load or expansion in progress.
			if ("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					// Signal the loader to stop processing the playlist file
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
				    playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(i, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Save all the track data
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStorage, so a later CANCEL or onDestroy sees this saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Signal listeners that the playlist has been saved
					final Intent bi = new Intent();
					bi.setAction("com.ralronex.narodnamuzika.Radio192146.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bi);
				} catch (IOException e) {
				    e.printStackTrace();
				    // unable to complete for some reason
				    setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
				    return;
				}
			}
		} else {
		    // unable to complete for some reason
		    setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
	}

	private void setStatus(final PlaylistStatus status) {
	    this.status = status;
		// Persist the status in the shared prefs of this service
		final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192146.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	public Radio192146_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio192146_PlaylistManager");
	}
}
