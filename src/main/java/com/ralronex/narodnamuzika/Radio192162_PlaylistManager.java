/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling one
 * queued intent at a time in onHandleIntent, and reports each outcome as a broadcast. Every status
 * change goes through setStatus, which writes it both to a field and to a private
 * SharedPreferences "STATUS" key, so other components can poll it through the static getStatus
 * helpers without binding. The loaded or expanded playlist is published in a static field shared
 * by the whole process, so EXPAND only works after a LOAD (or setCurrentPlaylist) has filled it.
 * CANCEL is acted on in onStartCommand before queueing, so it can reach the loader or expander
 * that the worker is still using.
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

public class Radio192162_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is what EXPAND and SAVE operate
	 * on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so every LOAD or EXPAND that this instance
	 * handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Retrives the status of the {@link Radio192162_PlaylistManager} by accessing
	 * a {@link SharedPreferences} stored in the {@link ContextWrapper} passed in 
	 * @param contextWrapper The wrapper that knows how to access the {@link SharedPreferences}
	 * @return The {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192162.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains("STATUS")) {
				// The value is an enum name written by setStatus; a stored string that is not a
				// PlaylistStatus name makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio192162_PlaylistManager() {
		super("Radio192162_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker is busy with the
			// running request and would only see CANCEL once that request had finished.
			if (CANCEL_PLAYLIST_ACTION.equals(action)) {
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file write is not cut short; loads are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != storage) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (null != intent) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, a playlist older than one day counts as stale.
				final long maxAgeInMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				// An empty name is put in the error broadcast, while a null one is left out by
				// broadcastError.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// loadPlaylist returns normally even when cancelled, so cancellation is
					// detected only here, after it returns, and takes precedence over any playlist
					// it produced.
					if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent loadedServiceIntent = new Intent(PLAYLIST_LOADED_BROADCAST_ACTION);
							loadedServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On success the status stays FRESH as set by loadPlaylist; no
							// separate loaded status is written.
							setCurrentPlaylist(playlist);
							loadedServiceIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(loadedServiceIntent);
						}
					} else {
						// Reached with the status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported failure without
						// an exception.
						Intent notLoadedServiceIntent = new Intent(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						notLoadedServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedServiceIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedServiceIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(notLoadedServiceIntent);
					}
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (null != currentPlaylist) {
					final String playlistId = currentPlaylist.id;
					// A missing resource extra yields 0, which is not a valid resource id, so
					// getStringArray below throws; all four extras are needed.
					final int filesQueryResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesQueryResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsQueryResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypeQueryResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// Only a cancel that arrived before this point is caught here; a later one is
					// seen through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// Stored in the field before expanding so that CANCEL and onDestroy
							// can reach it while expand runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (null != expander) {
								String[] files = resources.getStringArray(filesQueryResId);
								String[] titles = resources.getStringArray(titlesQueryResId);
								String[] descriptions = resources.getStringArray(descriptionsQueryResId);
								String[] trackTypes = resources.getStringArray(trackTypeQueryResId);
								// Copies the source playlist's shared attributes so the built
								// playlist keeps them.
								expander.basePath = currentPlaylist.basePath;
								expander.genre = currentPlaylist.genre;
								expander.artist = currentPlaylist.artist;
								expander.format = currentPlaylist.format;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if build returned a playlist, and the shared
					// playlist is then left unchanged.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != playlist) {
							Intent expandedServiceIntent = new Intent(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							expandedServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							setCurrentPlaylist(playlist);
							expandedServiceIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							sendBroadcast(expandedServiceIntent);
						}
						// Saving after the broadcast moves the status on from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no current playlist, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		// Kept in the field so CANCEL and onDestroy can mark it cancelled while load runs.
		storage = new Playlist.PlaylistLoader();
		if (null != storage) {
			try {
				// Taken before loading, so the time load takes does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged for
				// onHandleIntent to interpret.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long age = now - storage.timestamp;
					// A max age of 0 or less turns the age check off. With the one-day default of
					// 86,400,000 ms, a file saved two hours ago has age 7,200,000 and is fresh; a
					// timestamp in the future gives a negative age and counts as stale.
					if (maxAgeInMilliseconds <= 0 || (0 <= age && age <= maxAgeInMilliseconds)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from a load; onDestroy sees the SAVING status and lets
			// this one finish.
			storage = new Playlist.PlaylistLoader(playlist);
			if (null == storage) {
				return;
			}
			try {
				// keeps the IOException handler below reachable for the compiler
				if (false) {
					throw (IOException) null;
				}
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedServiceIntent = new Intent(PLAYLIST_SAVED_BROADCAST_ACTION);
				savedServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedServiceIntent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(savedServiceIntent);
				// Success returns here; invalid input and write errors fall through to the
				// ERROR_SAVING broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus st) {
		this.status = st;
		SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192162.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString("STATUS", st.name());
				// commit writes synchronously, so a getStatus call made after a broadcast that
				// follows already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorServiceIntent = new Intent(PLAYLIST_ERROR_BROADCAST_ACTION);
		errorServiceIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers call setStatus before this.
		errorServiceIntent.putExtra(STATUS_EXTRA, status.name());
		if (null != filename) {
			errorServiceIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (null != playlistId) {
			errorServiceIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(errorServiceIntent);
	}
	
	/**
	 * Actions of the broadcasts this service sends; receivers must filter on these with the
	 * default category added to each.
	 */
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.ERROR";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PREFIX = "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.action.";

	/**
	 * Actions accepted by onStartCommand and onHandleIntent.
	 */
	static final String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "LOAD";
	static final String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "EXPAND";
	static final String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "SAVE";
	static final String CANCEL_PLAYLIST_ACTION = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.ralronex.narodnamuzika.PlaylistManager.extra.";

	/**
	 * Extra keys shared by request intents and result broadcasts; senders and receivers must use
	 * these constants.
	 */
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
}
