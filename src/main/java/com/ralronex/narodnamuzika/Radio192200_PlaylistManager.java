/*
 * A background service that loads, expands and saves a playlist. It takes LOAD, EXPAND and SAVE
 * intents one at a time on the IntentService worker thread and reports each outcome by broadcast.
 * Every step writes its status both to a volatile field and to SharedPreferences, so other
 * components can read it through the static getStatus helpers. The static currentPlaylist is
 * shared across all three actions: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it
 * to a file. EXPAND therefore needs an earlier LOAD or setCurrentPlaylist call. CANCEL is handled
 * in onStartCommand on the main thread, so it can reach the loader and expander while the worker
 * is still running.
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

public class Radio192200_PlaylistManager extends IntentService {
	
	/**
	 * Loader for the current load or save; each loadPlaylist or savePlaylist call replaces it, and
	 * it is volatile so the main-thread cancel can see it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never reset, so any LOAD or EXPAND that runs later in this
	 * same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read by onDestroy and the broadcasts; getStatus reads the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when the STATUS key has never been written; setStatus only stores enum names,
	 * so valueOf can parse the value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192200.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio192200_PlaylistManager() {
		super("Radio192200_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The check uses the in-memory status, which savePlaylist sets to SAVING before it creates
		// its loader.
		if (status != PlaylistStatus.SAVING) {
			/* Cancel a running load, but never a running save.
			 */
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// By default don't use a playlist older than 1 day (86,400,000 = 24 * 3600 x 1000 ms).
				final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// With no file name, broadcastError gets a null filename and leaves out the
				// FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, and it wins even
					// when a playlist was loaded, so that result is dropped.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							/* Broadcast the result to listeners.
							 */
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist see it; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure, because that branch sets no status.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Taken as a local snapshot, so a setCurrentPlaylist call during expansion does
				// not change the playlist being expanded.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// Each id must name a string-array resource; a missing extra gives 0, for
					// which getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, because null is not equal to "", and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// A new expander is made for each EXPAND, carrying the id and name
							// and, below, the base path, format, genre and artist of the
							// unexpanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null) {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.basePath = unexpandedPlaylist.basePath;
								expander.format = unexpandedPlaylist.format;
								expander.genre = unexpandedPlaylist.genre;
								expander.artist = unexpandedPlaylist.artist;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander is checked again here because a CANCEL can arrive while
					// expand or build is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							/* Broadcast the result to listeners.
							 */
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving changes the status again, to SAVED or ERROR_SAVING, after the
						// EXPANDED broadcast has gone out.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saves whatever the static playlist holds; if it is null, or the file name is
				// missing, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can stop work that
		// onHandleIntent is doing at that moment.
		if (intent != null && "com.ralronex.narodnamuzika.Radio192200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still passed on to the queue, where its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh; every other outcome returns null and is
	 * told apart only by the status it set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled()) {
				} else if (playlistStore.hasFailed()) {
				} else {
					// Example: a file stamped two days ago gives an age of 172,800,000, which is
					// above 86,400,000, so the status is STALE; a timestamp in the future gives a
					// negative age and is also treated as stale.
					final long age = now - playlistStore.timestamp;
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		/* Without a playlist and a file name there is nothing to save.
		 */
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore here means a running save is the loader that onDestroy sees,
			// and leaves alone because the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					/* Broadcast the result to listeners.
					 */
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the persisted status is updated before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192200.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		/* Broadcast the failure together with the current status.
		 */
		Intent errIntent = new Intent();
		errIntent.setAction("com.ralronex.narodnamuzika.Radio192200.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this method.
		errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errIntent);
	}
}
