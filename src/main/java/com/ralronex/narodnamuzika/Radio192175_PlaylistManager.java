/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field that callers read through getPlaylist. Each
 * step writes its status both to a volatile field and to private SharedPreferences under "STATUS",
 * so getStatus and the is... helpers can report progress from any context. Outcomes go out as
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. CANCEL is
 * handled in onStartCommand on the main thread, and the worker checks the flags it sets after
 * loading or expanding. EXPAND needs a playlist already loaded or set, and can go on to save the
 * result.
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

public class Radio192175_PlaylistManager extends IntentService {

	// Volatile so that other threads can see updates
	private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander in use are kept in fields so that onStartCommand and onDestroy,
	 * which run on the main thread, can cancel the one the worker is running.
	 */
	private volatile Playlist.PlaylistLoader   loader    = null;
	private volatile Playlist.PlaylistExpander expander  = null;
	private volatile boolean                   cancelled = false;

	/**
	 * Static, so the playlist stays available to callers after this service instance is destroyed,
	 * for as long as the process lives.
	 */
	private static Playlist playlist = null;

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null on cancel, failure, staleness, missing file or I/O error; if the loader fails
	 * or is cancelled without throwing, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist result = null;
		try {
			// The time is taken before loading, so age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long fileAge = now - loader.timestamp;
				// With the default of one day (86400000 ms), a file saved two days ago has an age
				// of 172800000 and is rejected as STALE; a timestamp in the future gives a
				// negative age and is also stale; a limit of 0 or less turns the check off.
				if (maxStaleMillisecs > 0 && (fileAge < 0 || fileAge > maxStaleMillisecs)) {
					// Don't load stale playlists
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted status, so it works even when no service instance is running; valueOf
	 * throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192175.PlaylistManager", Context.MODE_PRIVATE);

		return (prefs != null && prefs.contains("STATUS")) ?
				PlaylistStatus.valueOf( prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name() ) )
				: PlaylistStatus.UNKNOWN;
	}

	static void setPlaylist(Playlist playlist) {
		Radio192175_PlaylistManager.playlist = playlist;
	}

	// Will modify status
	private void savePlaylist(Playlist playlist, String filename) {

		// Check parameters
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null playlist or a null or empty filename is reported as an error, and the
			// filename in the broadcast may be null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save it
		setStatus(PlaylistStatus.SAVING);
		// This replaces the held loader, so a CANCEL that arrives during the save targets this
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Saved
		setStatus(PlaylistStatus.SAVED);
		// Broadcast result
		Intent intent = new Intent();
		// On success, receivers get the filename so they can tell which save finished.
		intent.setAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling getStatus see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192175.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The string names the worker thread.
	 */
	public Radio192175_PlaylistManager() { super("Radio192175_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any operation in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the extras are checked, so observers see activity at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				final long maxStaleMillisecs =
						intent.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				final Playlist playlist = loadPlaylist(filename, maxStaleMillisecs);

				// Cancelled while loading?
				if (cancelled ||
						(loader   != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					// Reached when CANCEL arrived during the load or a loader or expander reports
					// it was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else{
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast result
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// can call getPlaylist straight away.
							setPlaylist(playlist);
							resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
					else {
						// Broadcast failure
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without throwing.
						resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(resultIntent);
					}
				}

			}
			else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.EXPAND".equals(action)) {

				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist
				final Playlist oldPlaylist = this.playlist;
				// EXPAND works on the playlist stored by an earlier LOAD or setPlaylist.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = oldPlaylist.id;
				// Each resource id defaults to 0 when the extra is absent, so callers supply all
				// four array ids.
				final int    filesRes   = intent.getIntExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int    titlesRes  = intent.getIntExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int    descsRes   = intent.getIntExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int    typesRes   = intent.getIntExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename    = intent.getStringExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null filename makes "".equals false, so the flag is read; if it is true, the
				// save then fails with ERROR_SAVING. An empty filename always disables the save.
				final boolean shouldSave =
						!"".equals(filename) ?
						intent.getBooleanExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

				// Stays null if cancelled or failed
				Playlist expanded = null;

				// Cancelled?
				if (cancelled) {
					// Cancellation is checked before any resources are read.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (oldPlaylist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							// The four arrays are passed together to expand, with each track's
							// file, title, description and type taken from the same position.
							final String[] files = resources.getStringArray(filesRes);
							final String[] titles = resources.getStringArray(titlesRes);
							final String[] descriptions = resources.getStringArray(descsRes);
							final String[] typeCodes = resources.getStringArray(typesRes);
							// The expander copies location, format, artist and source from the old
							// playlist.
							expander.basePath    = oldPlaylist.basePath;
							expander.format      = oldPlaylist.format;
							expander.artist      = oldPlaylist.artist;
							expander.source      = oldPlaylist.source;
							expanded = expander.expand(files, titles, descriptions, typeCodes).build();
						}
					}
				}

				// Cancelled?
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// Failed?
				else if (expanded == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				// Expanded successfully
				else {
					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null) {
						// Broadcast result
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast; the
						// optional save comes after it, so the status moves from EXPANDED to
						// SAVING.
						setPlaylist(expanded);
						resultIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(resultIntent);

						if (shouldSave)
							savePlaylist(expanded, filename);
					}
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the shared playlist to the given file; savePlaylist sets SAVING
				// again.
				setStatus(PlaylistStatus.SAVING);

				final Playlist  playlist = this.playlist;
				final String filename =
						intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// Save it
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, so it takes effect while the worker is
			// still busy; the cancelled flag then stays set for the life of this instance.
			if ("com.ralronex.narodnamuzika.Radio192175.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader   != null)    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
