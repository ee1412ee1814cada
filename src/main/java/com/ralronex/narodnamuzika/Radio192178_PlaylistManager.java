/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome to activities through broadcast intents. The status of the latest step is kept in a
 * field and also committed to shared preferences, so the static query methods can read it from any
 * context without a service instance. The latest loaded or expanded playlist lives in a static
 * field read through getCurrentPlaylist. EXPAND and SAVE work on that field, so they need a
 * successful LOAD or a setCurrentPlaylist call first. A CANCEL intent acts on the main thread,
 * flagging the loader and expander that the worker checks.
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

public class Radio192178_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Radio192178_PlaylistManager() {
		super("Radio192178_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Load a playlist from the specified file. Returns null if the playlist could not be loaded,
	 * is stale or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filenameLoad, long maxAgeMillis) {
		Playlist tempPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				playlistLoader.load(this, filenameLoad);
				// A cancelled or failed load leaves the status unchanged, so it still reads
				// LOADING as set by onHandleIntent, and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The age check applies only when maxAgeMillis is positive. A timestamp later
					// than the start of loading, or one older than the limit, marks the playlist
					// STALE and yields null. For example, with the one-day limit of 86,400,000 ms,
					// a timestamp 90,000,000 ms old is stale.
					if ((maxAgeMillis > 0) &&
							((timeBeforeLoad - playlistLoader.timestamp < 0) ||
									(timeBeforeLoad - playlistLoader.timestamp > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						tempPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a loading error, and the
				// caller forwards that name in its PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return tempPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored; setStatus stores enum names, so valueOf
	 * maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192178.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Save a playlist to the specified file and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String filenameSave) {
		// A null playlist, such as a SAVE before any load, or a null or empty filename fails at
		// once with ERROR_SAVING; the error broadcast leaves out a null filename.
		if ((playlist == null) || (filenameSave == null) || "".equals(filenameSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameSave, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filenameSave);
					// SAVED is set only after save returns without an IOException, and the success
					// broadcast carries the filename so receivers can tell which file was written.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast result to enclosing activity(ies) by raising a broadcast intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filenameSave);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filenameSave, null);
				}
			}
		}
	}
	
	/*
	 * Private helper methods
	 */
	
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory copy feeds broadcastError and onDestroy. commit writes synchronously, so a
		// getStatus call made right after already sees the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192178.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();		
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this method for
		// the broadcast to carry the right outcome.
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These checks read the persisted status, so they work from any context without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone so the save can run on; otherwise a pending or
		// running loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would only see it after the current request ends. The flag is never
		// cleared in this instance.
		if ((intent != null)
				&& "com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename_load = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without this extra, a saved playlist older than one day counts as stale; passing
				// 0 or less turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if ((filename_load != null) && !"".equals(filename_load)) {

					// Cancellation is checked after loading and takes priority, so a playlist that
					// loaded fully is still discarded if CANCEL arrived meanwhile.
					Playlist tempPlaylist = loadPlaylist(filename_load, maxAgeMillis);

					// Loading was cancelled
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename_load, null);
					} else if (tempPlaylist != null) {
						if (tempPlaylist != null) {
							// Broadcast result to enclosing activity(ies) by raising a broadcast intent.
							// Store the results in external (i.e. main UI thread accessable) storage
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = tempPlaylist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename_load);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify failure to load playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds what loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename_load);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename_load, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = currentPlaylist;
				String originalplaylistID;
				if (tempPlaylist != null) {
					originalplaylistID = tempPlaylist.id;
					// Each resource id defaults to 0, which names no resource, so getStringArray
					// would throw unless the caller supplies all four arrays.
					int typeRid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionRid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeRid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename_load = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off here; a missing one passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename_load)) {
						saveAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

						if (cancelled) {
							// Expanding was cancelled
							tempPlaylist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalplaylistID);
							return;
						} else if (tempPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the playlist's id and name and copies its
								// base path, format, artist and genre before building a new
								// playlist from the four arrays.
								playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(typeRid);
									String[] titles = res.getStringArray(titleRid);
									String[] descriptions = res.getStringArray(descriptionRid);
									String[] trackTypes = res.getStringArray(trackTypeRid);
									playlistExpander.basePath = tempPlaylist.basePath;
									playlistExpander.format = tempPlaylist.format;
									playlistExpander.artist = tempPlaylist.artist;
									playlistExpander.genre = tempPlaylist.genre;
									tempPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									tempPlaylist = null;
								}
							} else {
								tempPlaylist = null;
							}
						}

						// Expander was cancelled
						if (playlistExpander != null && playlistExpander.isCancelled()) {
							tempPlaylist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalplaylistID);
						} else if (tempPlaylist != null) {
							// EXPANDED is set before the broadcast, and a requested save then
							// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (tempPlaylist != null) {
								// Broadcast result to enclosing activity(ies) by raising a broadcast intent
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = tempPlaylist;
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
								sendBroadcast(broadcastIntent);
							}

							// Save the expanded playlist if asked to
							if (saveAfterExpanding) {
								savePlaylist(tempPlaylist, filename_load);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalplaylistID);
						}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist tempPlaylist = currentPlaylist;
				String filename_save = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(tempPlaylist, filename_save);
			} else if ("com.ralronex.narodnamuzika.Radio192178.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
