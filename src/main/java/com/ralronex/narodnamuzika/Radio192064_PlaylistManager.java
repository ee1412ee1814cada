/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a file
 * into the shared static playlist, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Each step records its progress in a
 * PlaylistStatus that is both kept in a field and persisted to SharedPreferences, so other
 * components can poll it through the static readStatus helpers. Outcomes are announced by
 * broadcasts carrying the filename, playlist id or status name. CANCEL is caught in onStartCommand
 * on the main thread, and the worker checks the cancel flags after each long step.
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

public class Radio192064_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives a single service instance; LOAD and EXPAND replace it, SAVE writes it,
	 * and other classes reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent touches them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio192064_PlaylistManager() {
		super("Radio192064_PlaylistManager");
	}

	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and the file's
	 * timestamp is within the allowed age; otherwise it returns null and records the reason in the
	 * status. An age limit of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long oldAgeMillisecs) {
		Playlist retval = null;
		fileManager = new Playlist.PlaylistLoader();
		if (fileManager != null) {
			try {
				long millisNow = System.currentTimeMillis();
				fileManager.load(this, filename);
				if (fileManager.isCancelled() || fileManager.hasFailed()) {
					// Cancelled or failed while reading: nothing to return
				} else {
					// Example: with a one-day limit (86,400,000 ms) and a timestamp two hours old,
					// old is 7,200,000 and the playlist is FRESH. A timestamp in the future gives
					// a negative old and counts as STALE.
					long old = millisNow - fileManager.timestamp;
					if (oldAgeMillisecs <= 0 || (old >= 0 && old <= oldAgeMillisecs)) {
						retval = fileManager.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// File is older than the allowed age
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Null is returned here, so onHandleIntent sends PLAYLIST_NOT_LOADED with
				// NOT_FOUND as the status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status and yields UNKNOWN when nothing has been stored yet. A stored
	 * name that is not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192064.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusname = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusname);
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an
	 * error broadcast if an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileManager = new Playlist.PlaylistLoader(playlist);
			if (fileManager != null) {
				try {
					fileManager.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSaved = new Intent();
					broadcastSaved.setAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSaved.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the next broadcast goes
	 * out. broadcastError reads this field, which is why callers set the status first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192064.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status current at call time; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write is not interrupted. A running or
		// pending load or expansion is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileManager != null && (fileManager.isRunning() || fileManager.isPending())) {
			fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can flag work that is already
	 * running. The intent is still passed to super, which queues it for onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileManager != null) {
					fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age defaults to one day.
				long oldAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, oldAgeMillisecs);
					// Cancellation is checked after the load returns, because a CANCEL may have
					// arrived while the file was being read.
					if (cancelled || (fileManager != null && fileManager.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(loadedPlaylist);
								broadcastLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastLoaded);
							}
						} else {
							// STATUS holds the reason set by loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING), or stays LOADING when the loader reported failure
							// without throwing.
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcastNotLoaded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastNotLoaded);
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a playlist must already be
				// loaded or set; otherwise it fails with ERROR_EXPANDING.
				final Playlist record = Radio192064_PlaylistManager.this.currentPlaylist;
				String expandedFromId = null;
				if (record == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					expandedFromId = record.id; 
					Playlist elaborated;
					// This checks the flag before starting the expansion, so a CANCEL received
					// while the intent waited in the queue skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, record.id);
						return;
					} else {
						elaborated = elaborateTracks(intent, record);
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFromId);
					} else if (elaborated != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (elaborated != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(elaborated);
							broadcastExpanded.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", elaborated.id);
							sendBroadcast(broadcastExpanded);
						}
						// Saves only when SAVE_AFTER_EXPANDING is true and the filename is not
						// empty. A missing filename passes this test, and savePlaylist then
						// rejects it with ERROR_SAVING.
						String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
						boolean shouldSave = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (shouldSave && !"".equals(filename)) {
							savePlaylist(elaborated, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedFromId);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; savePlaylist reports an error broadcast when
				// none is set.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio192064_PlaylistManager.this.currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192064.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand() since Intents here end up queued.
			}
		}
	}
	
	/**
	 * Builds a new expander from the record's id and name and copies the record's basePath,
	 * format, genre and artist into it. It then expands four string arrays whose resource ids come
	 * from intent extras and returns the built playlist. It returns null when no Resources are
	 * available.
	 */
	private Playlist elaborateTracks(Intent intent, Playlist record) {
		Playlist retval = null;
		Resources res = getResources();
		if (res != null) {
			expander = new Playlist.PlaylistExpander(record.id, record.name);
			if (expander != null) {
				String[] files = res.getStringArray(intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0));
				String[] titles = res.getStringArray(intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0));
				String[] descriptions = res.getStringArray(intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
				String[] trackTypes = res.getStringArray(intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
				expander.basePath = record.basePath;
				expander.format = record.format;
				expander.genre = record.genre;
				expander.artist = record.artist;
				retval = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return retval;
	}
}
