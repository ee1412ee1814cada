/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome with a broadcast. The loaded or
 * expanded playlist is kept in the static currentPlaylist, so a later EXPAND or SAVE works on
 * whatever an earlier LOAD or EXPAND left there. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll progress through the static
 * getStatus helpers. CANCEL takes effect in onStartCommand on the main thread, because a queued
 * intent would only be handled after the running request finished.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192092_PlaylistManager extends IntentService {

	public Radio192092_PlaylistManager() {
		super("Radio192092_PlaylistManager");
	}

	/**
	 * Static, so it is shared by every instance and by callers of the accessors, and it outlives a
	 * destroyed service for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the running load or save so onStartCommand and onDestroy can mark it
	 * CANCELLED from another thread.
	 */
	private volatile PlaylistLoader playlistStore;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set by CANCEL and never cleared in this class, so a LOAD this instance handles afterwards
	 * ends as CANCELLED_LOADING, and an EXPAND with a current playlist ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * commit() writes synchronously, so a receiver that calls getStatus after the following
	 * broadcast already sees this value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192092.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context in the app
	 * even when no service instance exists; it returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			ctx.getSharedPreferences("com.ralronex.narodnamuzika.Radio192092.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an EXPAND request may end with a save.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra lets one receiver tell the failures apart (ERROR_SAVING, CANCELLED_LOADING,
	 * ERROR_EXPANDING and so on); filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success broadcasts PLAYLIST_SAVED and
	 * returns early; a failed precondition or an IOException falls through to ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(pl);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when it ends FRESH, and null otherwise, with the status giving the
	 * reason: STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed, the status
	 * stays as the caller set it. A maxAge of zero or less turns off the age check. Example:
	 * maxAge 86,400,000 (one day) and a timestamp 25 hours old give an age of 90,000,000, which
	 * exceeds maxAge and gives STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request, not
				// from the end of the file read.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// a stored playlist older than maxAge (or dated in the future) is stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread outside the work queue, so a CANCEL reaches the request in progress
	 * at once: it sets the flag, marks the loader cancelled, cancels the expander and stops the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// Every intent is still passed on and queued, CANCEL included, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no extra, a stored playlist older than one day counts as stale.
				final long maxma = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxma);
					// Checked after the load returns, so a cancellation that arrived during
					// loading wins over any result.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							final Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers reading getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = pl;
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						// The status extra carries why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader stopped early.
						final Intent i = new Intent();
						i.setAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the current playlist with four parallel string arrays from resources
				// whose ids come as extras.
				final Playlist collapsed = Radio192092_PlaylistManager.currentPlaylist;
				// Captured up front so every later error broadcast can name the playlist.
				final String collapsedPlaylistId = (collapsed != null) ? collapsed.id
						: null;
				if (collapsed != null) {
					boolean savePlaylistToFile = false;
					Playlist expanded = null;
					final int filesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					if (!"".equals(filename)) {
						savePlaylistToFile = intent
								.getBooleanExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								collapsed.id);
						return;
					} else if (collapsed != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(collapsed.id, collapsed.name); 
							if (playlistExpander != null) {
								final String[] filenames = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] types = res
										.getStringArray(trackTypesResId);
								// Copies the collapsed playlist's metadata so the expanded one
								// keeps its artist, genre, format and base path.
								playlistExpander.artist = collapsed.artist;
								playlistExpander.genre = collapsed.genre;
								playlistExpander.format = collapsed.format;
								playlistExpander.basePath = collapsed.basePath;
								expanded = playlistExpander.expand(filenames,
										titles, descriptions, types).build();
							}
						}
					}
					// A cancellation wins over a built result, and currentPlaylist then stays the
					// collapsed one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								collapsedPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent i = new Intent();
							i.setAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
						if (savePlaylistToFile) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								collapsedPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever LOAD or EXPAND last placed in currentPlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is stopped unless a save is in progress, so destroying the
		// service does not cut off a save; an unfinished expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
