/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: ACTION_LOAD reads a
 * file through PlaylistLoader and checks its age, ACTION_EXPAND builds a new playlist from the
 * current one plus four string-array resources, and ACTION_SAVE writes the current playlist to a
 * file. Loaded or expanded playlists go into the static currentPlaylist, which EXPAND and SAVE
 * then read, so a load must succeed before either can work. Each outcome is announced by a
 * broadcast carrying the filename, playlist id or status. Every status change is also stored in
 * private SharedPreferences under "STATUS", so the static getStatus, isLoading, isSaving and
 * isExpanding can read it without a service instance. ACTION_CANCEL is handled in onStartCommand
 * on the main thread, which sets the cancelled flag and stops the active loader or expander;
 * onHandleIntent then reports the cancellation.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
 public class Radio192163_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.action.CANCEL";

	/**
	 * Names the file to load or save, the save target after an expand, and is echoed back in most
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A long extra; zero or a negative value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of these four ids must name a string-array resource; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when a filename is given and it is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Every broadcast sent here also gets CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the persisted status; it feeds error broadcasts and the SAVING check in
	 * onDestroy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand and not cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The string becomes the worker thread's name; the UNKNOWN status is only in memory until the
	 * first setStatus.
	 */
	public Radio192163_PlaylistManager() {
		super("Radio192163_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the file is fresh, and null otherwise. Status becomes
	 * STALE, FRESH, NOT_FOUND or ERROR_LOADING; if the loader reports cancelled or failed without
	 * throwing, the caller's LOADING status is left as it is.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before reading, so time spent loading does not count toward the file's
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename); // Note: Could throw FileNotFoundException to indicate that the specified file was not found!
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000, a timestamp 90,000,000 ms old is stale, a timestamp
					// in the future gives a negative age and is also stale, and a maxAge of 0
					// accepts any age.
					final long fileAgeMillis = currentTimeMillis - loader.timestamp;
					// If the maximum allowed age was specified, and the actual file age is beyond the allowed range, ... 
					if((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
						// ... consider the file stale:
						setStatus(PlaylistStatus.STALE);
					} else {
						// Otherwise the file is parsed:
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException fnfe) {
				// A missing file yields null with NOT_FOUND, so the caller sends
				// PLAYLIST_NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Determine the current status of the PlaylistManager.
	 * 
	 * @param context A context wrapper
	 * @return The current status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted status, so it works from any component without a service instance;
		// returns UNKNOWN if nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = 
				context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192163.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf needs the stored text to be a constant's name, and setStatus stores only enum
		// names.
		if((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE intents use.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or an empty filename gives ERROR_SAVING and an error broadcast. Otherwise
	 * the playlist is wrapped in a new loader, which also becomes the loader that onDestroy and
	 * onStartCommand look at.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before writing, so onDestroy leaves this loader running instead of cancelling it
		// mid-save.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = 
				getSharedPreferences("com.ralronex.narodnamuzika.Radio192163.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers set the failure status first; a null filename or id is
	 * left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also in isSaving, because an expand can be followed by
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; otherwise a pending or running loader is marked
		// CANCELLED and an active expander is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoading is true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over the load result: a playlist that was
					// parsed is discarded and a CANCELLED_LOADING error is sent.
					if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// A local copy, so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expand.
				final Playlist source = currentPlaylist; 
				if(source != null) {
					final String playlistId = source.id;

				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if the boolean extra is true, savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// A cancel that arrived before the expand began ends this intent with no
					// expander created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if(source != null) {
						final Resources res = getResources();
						if(res != null) {
							// The expander keeps the source's id and name, and the four copied
							// fields carry over base path, format, genre and artist.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if(expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes =	res.getStringArray(trackTypesResId);

								expander.basePath = source.basePath;
								expander.format = source.format;
								expander.genre = source.genre;
								expander.artist = source.artist;
								// The arrays are passed in the order files, titles, descriptions,
								// track types, and build() yields the new playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins over any playlist it may have built.
					if((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) 
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy. The cancel intent still goes on to super and onHandleIntent, where
		// it does nothing.
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if(loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) 
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
