/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * process-wide current playlist in a static field. LOAD, EXPAND and SAVE intents run one at a time
 * in onHandleIntent. CANCEL is caught in onStartCommand, which runs on the main thread, so it can
 * flag the running job before the queue reaches it. Each stage persists a status string in private
 * SharedPreferences through setStatus, which lets the static is...() helpers report progress from
 * any Context, and ends with a broadcast. EXPAND works on whatever LOAD or setCurrentPlaylist last
 * stored and can chain into a save.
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

public class Radio192199_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance for as long as the process lives; it is
	 * replaced only by a successful load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL intent in onStartCommand; the worker checks it between steps.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value written by setStatus and supplies the STATUS extra of outgoing
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192199_PlaylistManager() {
		super("Radio192199_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The clock is read before loading, so age counts from the call. A maxAge of 0 or less turns
	 * the age check off. Example: with maxAge 86,400,000 (one day) and a timestamp two days old,
	 * age is 172,800,000, which is over maxAge, so the result is STALE and null is returned. A
	 * timestamp in the future (negative age) is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		if ((storage = new Playlist.PlaylistLoader()) != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Cancel or failure returns null without changing status, so it stays LOADING and
				// the caller decides what to report.
				if (storage.isCancelled() || storage.hasFailed())
					return null;
				long age = now - storage.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192199.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
	 * reports SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((storage = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent si = new Intent();
					si.setAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_SAVED");
					si.addCategory(Intent.CATEGORY_DEFAULT);
					si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(si);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached by invalid input or by an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is set first so sendErrorBroadcast reports the new status, and commit writes
	 * synchronously so readStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192199.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent si = new Intent();
		si.setAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.ERROR");
		si.addCategory(Intent.CATEGORY_DEFAULT);
		si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(si);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is underway, so saves are allowed
		// to finish; the expander is cancelled in any state.
		if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// With no MAX_AGE extra, a saved playlist older than one day counts as stale.
			if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 1 DAY
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist == null) {
						Intent si = new Intent();
						si.setAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						si.addCategory(Intent.CATEGORY_DEFAULT);
						si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(si);
					} else if (playlist != null) {
						Intent si = new Intent();
						si.setAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_LOADED");
						si.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(si);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources r = null;
				Playlist expanded = null;
				// Works on a snapshot, so a setCurrentPlaylist during the expand does not change
				// its input.
				Playlist p = currentPlaylist;
				if (p != null) {
					String expandedId = p.id;
					int files = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAs = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Only an empty name is rejected here; a null name still follows the flag, and
					// savePlaylist then fails it with ERROR_SAVING.
					boolean save = "".equals(saveAs) ? false : intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, p.id);
						return;
					} else if (p != null && (r = getResources()) != null)
						if ((expander = new Playlist.PlaylistExpander(p.id, p.name)) != null) {
							String[] aFiles = r.getStringArray(files);
							String[] aTitles = r.getStringArray(titles);
							String[] aDescriptions = r.getStringArray(descriptions);
							String[] aTrackTypes = r.getStringArray(trackTypes);
							// The header fields are copied from the source so the expanded
							// playlist keeps them; id and name go through the constructor.
							expander.basePath = p.basePath;
							expander.format = p.format;
							expander.genre = p.genre;
							expander.artist = p.artist;
							expanded = expander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
						}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, expandedId);
					} else if (expanded != null) {
						// A following save overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent si = new Intent();
							si.setAction("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							si.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							si.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(si);
						}
						if (save)
							savePlaylist(expanded, saveAs);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, expandedId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The intent is still passed to super, so it also gets queued and later reaches
			// onHandleIntent, which does nothing for it; stopSelf leads to onDestroy, which
			// repeats the cancellation.
			if ("com.ralronex.narodnamuzika.Radio192199.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
