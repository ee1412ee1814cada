package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 *
 */
public class Radio192098_PlaylistManager extends IntentService {
	/**
	 * Kept in memory for this instance only; the persisted copy written by setStatus is what the
	 * static status checks read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled = false;
	/**
	 * Static so the playlist outlives each service instance; IntentService destroys itself once
	 * its queue empties.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Creates the service with a named worker thread.
	 */
	public Radio192098_PlaylistManager() {
		// Names the single worker thread, so LOAD, EXPAND and SAVE intents run one at a time in
		// arrival order.
		super("Radio192098_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish so the file is not left half written; loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any ongoing tasks (unless currently saving the playlist).
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isRunning()) || (loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * An {@link Intent} must be provided to control the action that this service will perform.
	 * @param intent The {@link Intent} that specified the task.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no broadcast is sent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Get the filename and max age params from the intent. (Use defaults if params are missing.)
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to 24 hours; zero or less accepts data of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist data.
					Playlist p = Radio192098_PlaylistManager.this.loadFromFile(filename, maxAgeMillis);
					// The cancel checks come before the null check so a cancelled load reports an
					// error broadcast, not PLAYLIST_NOT_LOADED.
					if ((loader != null) && (loader.isCancelled())) {
						// Loading has been cancelled?
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((expander != null) && (expander.isCancelled())) {
						// Expanding playlist has been cancelled?
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (cancelled) {
						// Playlist manager has been cancelled?
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						// Failed to load playlist.
						final Intent reply = new Intent();
						// Status here is whatever loadFromFile left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						reply.putExtra(EXTRA_STATUS, status.name());
						reply.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(reply);
					} else {
						if (p != null) {
							// The playlist has been loaded - send OK broadcast.
							final Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist.
							currentPlaylist = p;
							reply.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(reply);
						}
					}
				} else {
					// No file to load the playlist from.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD last stored; without a prior successful load it
				// fails with ERROR_EXPANDING.
				final Playlist p = Radio192098_PlaylistManager.this.currentPlaylist;
				if (p != null) {
					final String id = p.id;
					// A missing resource ID arrives as 0, and getStringArray throws
					// Resources.NotFoundException for it, stopping this intent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPREFRESHTIONS_ARRAY_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
					final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveAs passes this test, but savePlaylist then rejects it and
					// broadcasts an error instead of saving.
					final boolean mustSaveAfterExpanding = (!"".equals(saveAs)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Expand and get the playlist.
					Playlist expanded = null;
					// The cancelled flag is never reset by this instance, so after CANCEL every
					// later EXPAND here reports cancellation.
					if (cancelled) {
						// Loading of tracks was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copy some playlist fields
								expander.basePath = p.basePath;
								expander.format = p.format;
								expander.genre = p.genre;
								expander.artist = p.artist;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Expanding playlist cancelled?
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Report the cancellation.
						broadcastError(null, id);
					} else if (expanded != null) {
						// Status is set before the broadcast so receivers querying getStatus
						// already see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send a broadcast
						if (p != null) {
							// The expanded playlist data is ready - send broadcast.
							final Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist.
							currentPlaylist = expanded;
							reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(reply);
						}
						// Saving happens after the broadcast; an EXPANDED receiver may see the
						// file not yet written.
						if (mustSaveAfterExpanding) {
							savePlaylist(expanded, saveAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Error/failed to load tracks.
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the calling thread, since onHandleIntent would only see it
		// after queued work finished.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	        // Cancel any ongoing tasks.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf triggers onDestroy, which also skips cancelling a loader that is saving.
			this.stopSelf();
		}
		// CANCEL still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Empty or null filename, or a null playlist, falls through to ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio192098_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_SAVED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(reply);
				return;
			} catch (IOException e) {
				// Only IOException is caught; other exceptions from save leave status at SAVING.
				e.printStackTrace();
			}
		}
		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * This method is run by the worker thread to load the saved playlist from a file.
	 *
	 * @param filename The name of the file where the playlist data is saved.
	 * @param maxAgeMillis The maximum age for the saved playlist data (in milliseconds).
	 *            Older data is not read. A value of zero or less accepts any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		// Loads cached playlist data and returns it only when not cancelled and within
		// maxAgeMillis.
		Playlist p = null;

		// Load the intermediate playlist data from file.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before loading so slow reads do not count toward the data's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Nothing is read when the load was cancelled or failed; p stays null and the
				// status remains LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long lastModified = loader.timestamp;
					final long age = now - lastModified;
					// A negative age means a modification time in the future and is treated as
					// stale. Example: max 86400000, age 90000000 gives STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// Saved/cached data is too old - do not read it.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The data is in order - read it.
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192098_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so other components can query it without a bound
	 * service.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			final String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text names no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				// commit is synchronous, so the status is on disk before any following broadcast
				// goes out.
				edit.commit();
			}
		}
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String id) {
		final Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING.
		reply.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(reply);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Action to cancel any ongoing tasks.
	 */
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.CANCEL";
	
	/**
	 * Action to load the playlist.
	 */
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.LOAD";
	
	/**
	 * Action to expand the playlist by filling the track listing from resources.
	 */
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to save the current playlist.
	 */
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.action.SAVE";

	/**
	 * Broadcast sent when an error occurs.
	 */
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Playlist loaded successfully.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Playlist was not loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The playlist has been fully expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The playlist has been fully saved.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Maximum age of the saved (cached) playlist data in milliseconds (24 hours by default).
	 */
	static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Extra that specifies the filename for the playlist data.
	 */
	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra added to the broadcasts to specify the playlist ID.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra added to the broadcasts to report the status of the playlist manager.
	 */
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra added to the action intent to specify the maximum age in milliseconds
	 * for the cached playlist data.
	 */
	static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra added to the action intent to specify the resource ID of a string-array,
	 * containing the list of files for the playlist.
	 */
	static final String EXTRA_FILES_ARRAY_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra added to the action intent to specify the resource ID of a string-array,
	 * containing the list of file titles for the playlist.
	 */
	static final String EXTRA_TITLES_ARRAY_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra added to the action intent to specify the resource ID of a string-array,
	 * containing the list of file descriptions for the playlist.
	 */
	static final String EXTRA_DESCRIPREFRESHTIONS_ARRAY_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra added to the action intent to specify the resource ID of a string-array,
	 * containing the list of track types.
	 */
	static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra added to the action intent to specify whether the expanded playlist
	 * data must be saved in the file specified by EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file for the playlist manager.
	 */
	private static final String TAG = "com.ralronex.narodnamuzika.Radio192098.PlaylistManager";
	
	/**
	 * Key inside the TAG preferences file; its value is a PlaylistStatus name.
	 */
	private static final String PREF_STATUS = "STATUS";

}
