/*
 * Runs playlist jobs on the IntentService worker thread. A LOAD job reads a playlist file and
 * accepts it only if it is recent enough. An EXPAND job builds a new playlist from the current one
 * plus four string-array resources, and can then save it. A SAVE job writes the current playlist.
 * The playlist itself is kept in a static field that other classes read. Progress is kept in a
 * volatile field and persisted to SharedPreferences, so the static helpers can report it without a
 * service instance, and results go out as broadcasts. CANCEL is acted on in onStartCommand, on the
 * main thread, so it can flag a loader or expander that is busy on the worker thread.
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

public class Radio192080_PlaylistManager extends IntentService {
	/**
	 * Used before any setStatus call, and by getSavedStatus when nothing has been persisted yet.
	 */
	private final static PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, SAVE reads it, and
	 * other classes reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	volatile private PlaylistStatus status = DEFAULT_STATUS;

	/**
	 * Held in fields so that onStartCommand and onDestroy can cancel the running job from the main
	 * thread.
	 */
	volatile private Playlist.PlaylistLoader storage;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	volatile private boolean cancelled;

	public Radio192080_PlaylistManager() {
		super("Radio192080_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * If the loader reports cancelled or failed, this returns null and leaves status at whatever
	 * the caller set (LOADING). Otherwise it sets FRESH and returns the playlist, or sets STALE,
	 * NOT_FOUND or ERROR_LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}

		try {
			// The age is measured from the moment the load started, not from when it finished.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			if (storage.isCancelled() || storage.hasFailed()) {
				return null;
			}

			long ageMs = now - storage.timestamp;
			// A maxAgeMs of zero or less turns the age check off, and a negative age (timestamp in
			// the future) counts as stale. Example: with the one-day default of 86,400,000 ms, a
			// file saved 90,000,000 ms ago is STALE and yields null.
			if (maxAgeMs > 0L && (ageMs < 0 || ageMs > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus getSavedStatus(ContextWrapper ctx) {
		SharedPreferences prefs;
		String str;

		PlaylistStatus stat = DEFAULT_STATUS;
		// This preferences name and the "STATUS" key must match the ones setStatus writes.
		prefs = ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192080.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				str = prefs.getString("STATUS", DEFAULT_STATUS.name());
				stat = PlaylistStatus.valueOf(str);
			}
		}

		return stat;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an ERROR broadcast. A
	 * successful write ends in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		storage = new Playlist.PlaylistLoader(pl);
		if (storage == null) {
			return;
		}

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the persisted copy together. commit() writes synchronously on the
	 * calling thread, so the static status queries see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		status = stat;

		prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192080.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into the ERROR broadcast so receivers can tell which failure
	 * happened. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The three static queries read the persisted status, not the field, so callers need only a
	 * context.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getSavedStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getSavedStatus(ctx);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = getSavedStatus(ctx);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted. Otherwise a pending or running loader is marked
		// cancelled directly through its state field.
		if (status != PlaylistStatus.SAVING &&
			storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}           

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		String action;

		if (intent == null) {
			return;
		}

		action = intent.getAction();
		if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.LOAD".equals(action)) {
			// 1000 × 60 × 60 × 24 = 86,400,000 ms, used when the intent has no max-age extra.
			final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;

			Playlist playlist;

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			long maxAgeMs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLIS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMs);

			// Any cancellation flag overrides the result, so a load cancelled after the file was
			// read still reports CANCELLED_LOADING and publishes nothing.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			Intent broadcastIntent;
			if (playlist != null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before the broadcast, so receivers calling getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
				// loader failed without throwing.
				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPl = null;

			// Expansion starts from whatever playlist is current. Without one it goes straight to
			// ERROR_EXPANDING.
			Playlist oldPl = currentPlaylist;
			if (oldPl != null) {
				String playlistId = oldPl.id;
				int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the SAVE_AFTER extra to be true and the filename
				// not to be empty. A null filename still passes this test, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPl.id);
					return;
				} else if (oldPl != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Carries the old playlist's shared metadata over into the expanded
							// one.
							expander.basePath = oldPl.basePath;
							expander.format = oldPl.format;
							expander.genre = oldPl.genre;
							expander.artist = oldPl.artist;

							newPl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A result from an expander that was cancelled in the meantime is dropped. When no
				// expander was built, newPl stays null and the job reports ERROR_EXPANDING.
				if (expander == null || !expander.isCancelled()) {
					if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent;
						if (newPl != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPl;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast,
						// moving status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(newPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}  
		} else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever playlist is current. A null one ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ralronex.narodnamuzika.Radio192080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which checks the loader and expander once more.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
