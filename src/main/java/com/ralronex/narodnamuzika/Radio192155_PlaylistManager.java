/*
 * Background service that loads, expands and saves a playlist on one worker thread, reporting each
 * outcome by broadcast. A load reads a saved file and keeps it only if it is young enough. An
 * expand builds a new playlist from four string-array resources, using the current playlist's
 * metadata. Success of either replaces the static currentPlaylist, which later expands and saves
 * work on. Every step records a status both in a field and in shared preferences, so other
 * components can poll it through the static helpers. Cancellation is handled in onStartCommand
 * rather than in the queued work.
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

public class Radio192155_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance and is reachable from the static accessors;
	 * replaced after a successful load or expand, or through setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; setStatus also mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by onStartCommand on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so a CANCEL in onStartCommand, or onDestroy, can reach the loader or expander
	 * while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Radio192155_PlaylistManager() {
		super("Radio192155_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;

		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Defaults to one day; a value of zero or less turns the age check in loadPlaylist
			// off.
			final long maxAge = intent.getLongExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS
			);
			Playlist p = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				p = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load returns, both on the service flag and on
				// any loader or expander still held from this or earlier work.
				if (!cancelled
					&& (playlistStore == null || !playlistStore.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())
				) {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						// A null playlist without cancellation carries the status loadPlaylist
						// left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
						// tell why.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if ("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			// Reads the static field once so a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through expansion.
			Playlist currentP = currentPlaylist;
			if (currentP != null) {
				final String playlistId = currentP.id;
				// Each resource id defaults to 0 when the extra is absent.
				final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reaches savePlaylist,
				// which rejects it with ERROR_SAVING.
				saveAfterExpanding = "".equals(filename)
					? false
					: intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				//only expand this playlist if not cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentP.id);
					return;
				} else if (currentP != null) {
					Resources res = getResources();
					if ( res != null ) {
						// Stored in the field before expanding so a CANCEL arriving meanwhile can
						// call cancel() on it.
						playlistExpander = new Playlist.PlaylistExpander(currentP.id, currentP.name);
						if ( playlistExpander != null ) {
							String[] filesStrArray = res.getStringArray(filesResId);
							String[] titlesStrArray = res.getStringArray(titlesResId);
							String[] descriptionsStrArray = res.getStringArray(descriptionsResId);
							String[] trackTypesStrArray = res.getStringArray(trackTypesResId);
							// Base path, format, artist and genre are copied from the current
							// playlist so the expanded one keeps them.
							playlistExpander.basePath = currentP.basePath;
							playlistExpander.format = currentP.format;
							playlistExpander.artist = currentP.artist;
							playlistExpander.genre = currentP.genre;
							p = playlistExpander.expand(
									filesStrArray, titlesStrArray,
									descriptionsStrArray, trackTypesStrArray
								).build();
						}
					}
				}

				// Cancellation is tested before the null result so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so status moves on through SAVING
					// to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(p, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; with no playlist or no filename savePlaylist
			// broadcasts ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.action.CANCEL".equals(action)) {
			//do nothing - onStartCommand cancels any long-running task immediately
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// IntentService handles queued intents one at a time, so a CANCEL reaching
			// onHandleIntent would wait behind the running job; acting here on the main thread
			// flags that job at once.
			if ("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// The loader is stopped by setting its state directly, the expander through
					// cancel().
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist p, final String filename) {
		boolean broadcastError = false;

		// A missing playlist or filename skips saving and falls through to the ERROR_SAVING
		// broadcast below.
		if (p == null || filename == null || "".equals(filename)) {
			broadcastError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null) return;

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException becomes ERROR_SAVING with the filename in the broadcast.
				broadcastError = true;
			}
		}

		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return null;

		try {
			//load playlist
			final long currentSystemTime = System.currentTimeMillis();
			playlistStore.load(this, filename);
			//only return a saved playlist if it was successfully retrieved from the file system
			if ( !playlistStore.isCancelled() && !playlistStore.hasFailed() ) {
				// Example: with maxAge of one day (86,400,000 ms) and a file saved 25 hours ago,
				// timeDiff is 90,000,000, above maxAge, so the status is STALE and null is
				// returned. A timestamp in the future gives a negative difference and is also
				// stale.
				final long timeDiff = currentSystemTime - playlistStore.timestamp;
				if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * commit() writes synchronously, so other components calling getStatus see the new value as
	 * soon as this returns; it blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192155.PlaylistManager", MODE_PRIVATE
		);
		if (sharedPreferences == null) return; //if this preference file can't be opened, then quit
		SharedPreferences.Editor spEditor = sharedPreferences.edit();
		if (spEditor == null) return;
		spEditor.putString("STATUS", s.name());
		spEditor.commit();
	}

	/**
	 * Returns UNKNOWN until any status has been stored; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPreferences = contextWrapper.getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192155.PlaylistManager", MODE_PRIVATE
		);
		if (playlistPreferences != null && playlistPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(
				playlistPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (
			playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING
		);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio192155_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (
			playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING
		);
	}

	/**
	 * EXPAND and SAVE work on whatever playlist is set here or by the last successful load or
	 * expand.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Carries the current status name; filename and playlist id extras are added only when not
	 * null, so receivers must treat them as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192155.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if ( !(filename == null) ) broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if ( !(playlistId == null) ) broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//if not saving file, stop the loader
		if ( !(status == PlaylistStatus.SAVING) ) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&  (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
