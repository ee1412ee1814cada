/*
 * Loads, expands and saves one shared playlist on the service's worker thread, one request at a
 * time, and reports each outcome by broadcast. The current playlist sits in a static field, so
 * other components can read it directly. Each status change goes to a volatile field and is also
 * written to shared preferences, so clients can query it through readStatus and its helpers. A
 * CANCEL request arrives through onStartCommand on the calling thread and sets flags. The worker
 * checks these flags before and after each long step. onDestroy cancels a pending or running load
 * or expand, but never a save.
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

public class Radio192202_PlaylistManager extends IntentService {
	// State
	// volatile because they're used both by the methods that are called by the service
	// thread and ones that are called by the clients'.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, nothing clears it in this instance, so every later LOAD or EXPAND handled by the
	 * same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so it always refers to the latest file operation;
	 * CANCEL and onDestroy act on that one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance and caller of the class; the worker stores a new
	 * playlist here before it sends the matching broadcast.
	 */
	private static Playlist playlist;

	// API to access the current playlist
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Radio192202_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the last value that setStatus stored in the same preferences file and gives UNKNOWN
	 * when the key is absent. The stored text must be the name of a PlaylistStatus constant,
	 * because valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		
		SharedPreferences shared = contextWrapper.getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192202.PlaylistManager",
			MODE_PRIVATE
		);
		
		if (shared != null) {
			if (shared.contains("STATUS")) {
				value = PlaylistStatus.valueOf(
					shared.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return value;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Radio192202_PlaylistManager() {
		super("Radio192202_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * When the status is SAVING, the loader is left alone. Otherwise the loader is stopped by
	 * setting its state directly, while the expander is stopped through cancel().
	 */
	@Override
	public void onDestroy() {
		// Never interrupt a playlist save operation in the middle of the write
		if (
			(status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning())
			){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so CANCEL takes effect while onHandleIntent is
		// still busy. The CANCEL intent still reaches the queue through super, and onHandleIntent
		// then ignores it because it matches no action.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the service's worker thread,
	 * one at a time.
	 * 
	 * LOAD:
	 * Reads the playlist saved under the given filename and caches it if it is
	 * within the maximum age.
	 * 
	 * EXPAND:
	 * Adds the tracks described by the given string array resources to the
	 * cached playlist and optionally saves the result.
	 * 
	 * SAVE:
	 * Writes the cached playlist to the given file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default is one day. A value of zero or less turns off the age check in
				// loadPlaylist.
				final long maxFreshnessMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (! "".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxFreshnessMillis);

					// Cancellation is checked again after loadPlaylist returns, because a CANCEL
					// can arrive while the file is being read.
					if (! cancelled) {
						if (
							((loader == null) || (! loader.isCancelled())) &&
							((expander == null) || (! expander.isCancelled()))
							) {
							if (playlist != null) {
								if (playlist != null) {
									// Cache and broadcast to everyone
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									// Cache in the static variable as well so it can be
									// read without waiting for the broadcast
									setPlaylist(playlist);
									broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(broadcastIntent);
								}
							} else {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;
				// EXPAND works on the cached playlist, so a LOAD or setPlaylist must come first;
				// otherwise it reports ERROR_EXPANDING with no id.
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					final String id = playlist.id;

					// Resource ids of the string arrays describing the tracks to add
					final int filesResId = intent.
						getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.
						getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.
						getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.
						getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (
						(! "".equals(filename)) &&
						(intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander goes in the field before expand runs, so a
								// concurrent CANCEL or onDestroy can reach it mid-expand.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// Reuse a few things from the loaded playlist
									expander.source = playlist.source;
									expander.basePath = playlist.basePath;
									expander.format = playlist.format;
									expander.genre = playlist.genre;
									
									// The built result replaces the cached playlist below; the
									// original keeps its id, which is captured above for error
									// broadcasts.
									expanded = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// Checked after building because a cancel can arrive while expand runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Cache and broadcast 
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache in the static variable as well so it can be
							// read without waiting for the broadcast
							setPlaylist(expanded);
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the broadcast, so listeners receive
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR; the
						// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE does not look at the cancelled flag; a null cached playlist or a null or
				// empty filename ends in ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns the playlist only when it is FRESH and null in every other case, with the reason
	 * left in the status. The current time is read before the load, so the time spent loading does
	 * not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxFreshnessMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancelled or failed loader leaves the status unchanged and returns null.
				if (! (loader.isCancelled() || loader.hasFailed())) {
					final long age = currentTime - loader.timestamp;
					// Example: with the default one-day limit of 86400000 ms and a file saved
					// three days ago, the age is 259200000 ms, so the file is STALE. A negative
					// age, meaning a timestamp in the future, is also treated as STALE.
					if ((maxFreshnessMillis > 0) &&
						((age < 0) || (age > maxFreshnessMillis))) {
						// Too old: report it and leave the playlist unloaded
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * The status is set to SAVING here because the EXPAND path calls this method directly. The new
	 * loader is stored in the field, so onDestroy sees SAVING and lets the write finish.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast to everyone
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.
						putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error report at the end, which every other path
					// reaches.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// TODO: This method doesn't catch cancelled operations
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The value is kept in the field for broadcasts and written to preferences for readStatus.
	 * commit writes synchronously, so once this returns readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist it in the shared preferences
		SharedPreferences shared = getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192202.PlaylistManager",
			MODE_PRIVATE
		);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is sent as an extra so receivers can tell which failure or cancellation
	 * occurred. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192202.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.
				putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.
				putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
