/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file and checks its age, an EXPAND intent builds a fuller playlist from four
 * string-array resources, and a SAVE intent writes the current playlist to a file. setStatus
 * records each step in a volatile field and in private shared preferences, so any component
 * holding a context can poll the static getStatus helpers. Outcomes go out as broadcasts carrying
 * the status, filename or playlist id, and a loaded or expanded playlist is kept in one static
 * field for the whole process. A CANCEL intent acts in onStartCommand by flagging the running
 * loader or expander.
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

public class Radio192056_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; onDestroy reads it so it can leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by the same instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Written from the worker thread and read through getCurrentPlaylist; not volatile.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works even when the service is not running, and returns
	 * UNKNOWN when nothing is stored; valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192056.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Radio192056_PlaylistManager() {
		super("Radio192056_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel can reach a loader or
			// expander still busy in onHandleIntent; the queued CANCEL intent itself is ignored by
			// onHandleIntent.
			if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a playlist that is being saved is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no extra, playlists older than one day count as stale.
				final long maxAge = intent
						.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails without touching the file system, and the empty
				// filename is still sent as an extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylistFromFile(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancel during loading
					// discards a playlist even if one was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loadedIntent);
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
									status.name());
							loadedIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Captured before expansion so that every error broadcast below names the
					// source playlist.
					final String playlistId = playlist.id;
					// Callers must supply all four ids, because a missing extra leaves 0, which
					// getStringArray rejects.
					int filesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set, savePlaylist
					// then refuses it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								// The source playlist's shared metadata is copied so the expanded
								// playlist keeps it.
								playlistExpander.basePath = playlist.basePath;
								playlistExpander.format = playlist.format;
								playlistExpander.genre = playlist.genre;
								playlistExpander.artist = playlist.artist;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander wins over any built result, and the current playlist is
					// then left as it was.
					if ((playlistExpander != null && playlistExpander.isCancelled()))  {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the expanded one.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, the result is ERROR_SAVING.
				savePlaylist(
						Radio192056_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; in every other case it returns null,
	 * with the status saying why.
	 */
	private Playlist loadPlaylistFromFile(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so load time does not count toward the age.
				// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
				// the playlist is STALE, and a future timestamp gives a negative age, which is
				// also stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed loader returns null and leaves the status at LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// a non-positive maximum age accepts playlists of any age
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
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

	/**
	 * On success, it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loading loader, so an onDestroy during the save sees this loader
			// with status SAVING and leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent s = new Intent();
				s.setAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.PLAYLIST_SAVED");
				s.addCategory(Intent.CATEGORY_DEFAULT);
				s.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(s);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it, and commit writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192056.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.ralronex.narodnamuzika.Radio192056.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(error);
	}
}
