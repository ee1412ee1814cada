/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist's entries from
 * string-array resources, and saves a playlist back to a file. Each request is an intent action
 * handled one at a time on the worker thread. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences under "STATUS", so the static query methods can read it from any
 * context. Outcomes go out as broadcasts. The loaded or expanded playlist is kept in a static
 * field. A CANCEL action is caught in onStartCommand before queuing; it sets the cancelled flag
 * and cancels the running loader or expander, and onHandleIntent checks both after each step.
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

public class Radio192033_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance, which is destroyed when its queue empties; only
	 * a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; sendErrorBroadcast and the not-loaded
	 * broadcast read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	/**
	 * Set only by CANCEL and never cleared here, so every LOAD or EXPAND still queued in this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio192033_PlaylistManager() {
		super("Radio192033_PlaylistManager");
		// Only the field is set here; the stored preference keeps its old value until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or too old; the
	 * reason is left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// The time is taken before loading, so the age is measured from the start of this
			// call.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If the loader was cancelled or failed without throwing, no status is set here and
			// the caller's LOADING stays in place.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAge = now - loader.timestamp;
				// A maxAgeMillis of zero or less turns off the age check; a negative age
				// (timestamp in the future) counts as stale. Example: with the one-day default of
				// 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and a null result.
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					p = loader.getPlaylist(this);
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
		return p;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet; valueOf expects a constant name as
		// written by setStatus.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192033.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192033_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename is reported as ERROR_SAVING without
		// touching the loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			// Only a save that returns normally broadcasts PLAYLIST_SAVED; an IOException falls
			// through to the shared error path below.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    Intent broadcast = new Intent();
		    broadcast.setAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so the static status queries see the new value as soon as
		// this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192033.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistEntryId) {
		Intent broadcast = new Intent();
	    broadcast.setAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so setStatus must be called before this method.
		broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistEntryId != null)
			broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistEntryId);
	    sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load or an expansion is cancelled when the
		// service is torn down.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.LOAD".equals(action)) {
			// load playlist file
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// The maximum age defaults to one day when the extra is absent.
			long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading, so a CANCEL during the load overrides any
			// result the loader produced.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
			// the loader failed silently.
			if (playlist == null) {
				Intent broadcast = new Intent();
			    broadcast.setAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcast);
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
			    broadcast.setAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				this.currentPlaylist = playlist;
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcast);
			}
			return;
		} else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.EXPAND".equals(action)) {
			// expand playlist entry
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the shared playlist, so a LOAD, or a call to setCurrentPlaylist,
			// must come first.
			final Playlist playlist = this.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String playlistEntryId = playlist.id;
			// The four resource ids default to 0, so callers must supply every one of them for
			// getStringArray to find the arrays.
			int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so with the flag set savePlaylist then reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the playlist's id and name, plus the base path, format,
					// genre and artist copied below, and builds a new playlist from the four
					// resource arrays.
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] mediaUrlRefs = res.getStringArray(filesResId);
						String[] titleRefs = res.getStringArray(titlesResId);
						String[] descriptionRefs = res.getStringArray(descriptionsResId);
						String[] trackTypeRefs = res.getStringArray(trackTypesResId);
						expander.basePath = playlist.basePath;
						expander.format = playlist.format;
						expander.genre = playlist.genre;
						expander.artist = playlist.artist;
						expanded = expander.expand(mediaUrlRefs, titleRefs, descriptionRefs, trackTypeRefs).build();
					}
				}
			}
			// A CANCEL that arrives during expansion takes precedence over a successful result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistEntryId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistEntryId);
				return;
			}
			if (expanded != null) {
				Intent broadcast = new Intent();
			    broadcast.setAction("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the shared one before the broadcast, so receivers
				// reading getCurrentPlaylist see it.
				this.currentPlaylist = expanded;
				broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			    sendBroadcast(broadcast);
			}
			if (saveAfterExpanding) {
				savePlaylist(expanded, filename);
			}
		} else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again itself and does the null and empty checks.
			savePlaylist(this.currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		} else if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a CANCEL takes effect while the worker is still busy
		// with an earlier intent; the intent is still queued by super and is ignored in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192033.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
