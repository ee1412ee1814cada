package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService capable of (1) loading a playlist from the Apps internal storage,
// (2) saving a playlist to the Apps internal storage, or (3) expanding a playlist with
// the track information from string array resources.  This is intended to allow these
// tasks to be performed separately from the main Activity with its UI thread.  There is
// a single playlist instance per app.
//
// Stores a status in its SharedPreferences file, which can be retrieved from somewhere
// in the app, so that the UI can be kept updated on what this service is doing.
//
// The service broadcasts messages when it completes each task, so that the main Activity
// knows what has been done.
public class Radio192076_PlaylistManager extends IntentService {
	/**
	 * Shared by every request this service handles and read by the static accessors, so it
	 * outlives each service instance for the life of the process.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark a running load or save as cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Radio192076_PlaylistManager() {
		super("Radio192076_PlaylistManager");
	}

	// Returns the currently loaded playlist, if any.
	static Playlist getCurrentPlaylist()   { return currentPlaylist; }

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old; the status
	 * written via setStatus tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Loads the playlist from the internal file supplied.
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
        try {
        	if (loader != null) {
        		// Taken before reading so the time spent reading the file does not count toward
        		// its age.
        		long basetime = System.currentTimeMillis();

		        // Load the playlist contents from the file and see whether
        		// it has been cancelled.
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			// Playlist loaded. Check how old it is.
        			long age = basetime - loader.timestamp;
        			// A maxAge of zero or less disables the age check; a negative age, meaning a
        			// save time in the future, is treated as stale.
        			if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                		result = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		}
        	}
        } catch (FileNotFoundException e) {
        	// A missing file is reported as NOT_FOUND rather than as a load error, so callers can
        	// tell a first run from a corrupt file.
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			// Error loading data from the internal storage file.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
	}

	/**
	 * The status is read from the preferences file rather than the field, so other components see
	 * the last status this service wrote; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Retrieves the last known status of the Playlist Manager from the shared
		// preferences file (won't do so unless we can get to the file).
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192076.PlaylistManager",
                                     	 MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
        		result = PlaylistStatus.valueOf(
        					settings.getString("STATUS",
        									   PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return result;
	}

	// Simple mutator.
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Saves the supplied playlist to the internal file supplied.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Overwrites any loader left over from an earlier load, so a later cancel reaches this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
		        try {
		        	// Write the playlist.
		        	loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);

		        	// Announce successful saving of the playlist.
	            	Intent playlistSaved = new Intent();
	            	playlistSaved.setAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            	playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
	            	playlistSaved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
	            						   filename);
	            	sendBroadcast(playlistSaved);
	            	// Returns early so the error status and broadcast below run only on failure.
	            	return;
		        } catch (IOException e) {
					// Error saving data to the internal storage file.
		            e.printStackTrace();

		            // Fall through to report the error.
		        }
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preferences entry are updated together so onDestroy and the static
	 * accessors agree; commit writes synchronously on this worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings =
			getSharedPreferences("com.ralronex.narodnamuzika.Radio192076.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status, so setStatus must be called before this to
	 * report the right error.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent playlistSaveError = new Intent();
    	playlistSaveError.setAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.ERROR");
    	playlistSaveError.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistSaveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
    							   status.name());
    	if (filename != null) {
	    	playlistSaveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
	    			filename);
    	}
    	if (playlistId != null) {
	    	playlistSaveError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					   playlistId);
    	}
    	sendBroadcast(playlistSaveError);
	}

	// Retrieves the last known status of the Playlist Manager via the shared
	// preferences file.
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file is not left half written.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Invoked on a worker thread to handle an asynchronous request.  The request
		// arrives as an intent whose action specifies what this service is supposed
		// to be doing.
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD uses a default maximum age of 86,400,000 ms, which is 24 hours.
			if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.LOAD".equals(action)) {
				// Load the playlist from file using the filename in the extra.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
										DateUtils.DAY_IN_MILLIS);

				// Verify that a filename has been specified.
				if ((filename != null) && !"".equals(filename)) {
					// Actual loading is pushed into a method call.
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// Now we have to figure out what happened.  If cancelled, then
					// force an action to post an error message, else send a normal loaded
					// playlist message.
					if (cancelled || (loader != null && loader.isCancelled()) ||
									 (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist == null) {
							// Put out a message that the playlist was not loaded.
					    	Intent playlistNotLoaded = new Intent();
					    	playlistNotLoaded.setAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					    	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					    	playlistNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
					        				   		   status.name());
					    	playlistNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					    				   			   filename);
					    	sendBroadcast(playlistNotLoaded);
						} else {
							// Put out a message that the playlist was successfully loaded.
							if (newPlaylist != null) {
				            	Intent playlistLoaded = new Intent();
				            	playlistLoaded.setAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				            	// The loaded playlist becomes the shared current one only on
				            	// success; a failed load leaves the previous one in place.
				            	currentPlaylist = newPlaylist;
				            	playlistLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				            						    filename);
				            	sendBroadcast(playlistLoaded);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist using the string array resources given in
				// the extras.  Then send a broadcast message to indicate this action is
				// complete.
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a snapshot so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				Playlist newPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// First get the current playlist; expansion fails without one.
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// There is a current playlist and (more or less) new resources.
					filesResId =
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId =
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId =
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId =
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename with the flag set still passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					// Actually do the creation, unless cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Expand the playlist using the Resources and arguments retrieved.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								// A missing extra leaves the id at 0, which is not a valid
								// resource id and makes getStringArray throw.
								final String[] files =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] types =
									resources.getStringArray(typesResId);
								// Keep the extended playlist info and just set the new tracks.
								expander.basePath =  oldPlaylist.basePath;
								expander.format =  oldPlaylist.format;
								expander.source =   oldPlaylist.source;
								expander.artist = oldPlaylist.artist;
								newPlaylist = expander
									.expand(
										files, titles, descriptions, types
									)
									.build();
							}
						}
					}

					// Now we have to figure out what happened.  If cancelled, then
					// force an action to post an error message, else send a normal expanded
					// playlist message.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								final Intent playlistExpanded = new Intent();
								playlistExpanded.setAction("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, so receivers that call getCurrentPlaylist see it.
								currentPlaylist = newPlaylist;
								playlistExpanded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
														  newPlaylist.id);
								sendBroadcast(playlistExpanded);
							}
							if (saveAfterExpanding) {
								// Runs only after the expanded broadcast has been sent, so saving
								// happens after receivers have been told about the new playlist.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist to file using the filename in the extra.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the request is handled, not when it was
				// sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// Actual saving is pushed into a separate method.
				savePlaylist(playlist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled by onStartCommand, so this is a no-op.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Respond to a request for cancellation by blocking further action either
			// by the loader, the expander or by code in onHandleIntent.
			if ("com.ralronex.narodnamuzika.Radio192076.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here on the main thread because onHandleIntent runs requests one at a
				// time, so a CANCEL queued there would only run after the work it is meant to
				// stop.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, which is why onHandleIntent treats it
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
