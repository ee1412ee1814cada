/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from each intent's action string. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query methods can report progress from any
 * context. A loaded or expanded playlist is kept in a static field that clients read through
 * getCurrentPlaylist. Results and failures go out as broadcasts carrying filename, playlist id or
 * status extras. EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left in
 * that field, and a CANCEL intent is caught in onStartCommand so it can reach a job that is
 * already running.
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

public class Radio192127_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy read it from the main thread to
	 * cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	// last loaded or expanded playlist, shared with clients
	private static Playlist currentPlaylist;

	public Radio192127_PlaylistManager() {
		super("Radio192127_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded and is young enough. Otherwise it returns
	 * null and leaves the status as NOT_FOUND, ERROR_LOADING or STALE, or as the caller's LOADING
	 * when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured against the moment the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// a non-positive maximum age accepts files of any age
					if (maxAgeMillis <= 0 || ageMillis >= 0
							&& ageMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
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
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers need no reference to the running service. It returns
	 * UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192127.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp
						.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * reportError stays true unless save returns normally. A null playlist, a null or empty
	 * filename, or an IOException therefore all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean reportError = true;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field lets onDestroy see it, but onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				reportError = false;
				setStatus(PlaylistStatus.SAVED);
				// The success broadcast is sent only after SAVED is persisted, so receivers that
				// query the status see the final value.
				Intent intent = new Intent();
				intent.setAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (reportError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus that runs after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192127.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS",
						status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Because the status is persisted, this reflects the last status written, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is not marked cancelled here. Only a pending or running load
		// is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// broadcast results if the operation was successful:
			Intent broadcastIntent;
			// The maximum age defaults to one day when the extra is absent.
			if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// A cancel may come through the flag or through either helper. Any of them
					// turns a finished load into CANCELLED_LOADING instead of a result broadcast.
					if (cancelled == false && (loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before broadcasting, so receivers can
								// fetch the playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why there is no playlist: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// an exception.
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Takes a snapshot, so a setCurrentPlaylist call during expansion does not change
				// the playlist being expanded.
				final Playlist p = currentPlaylist;
				
				String playlistId = null;
				if (p != null) { 
					playlistId = p.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. If saving is requested,
					// savePlaylist then rejects the null filename and reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename))
							&& (intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// The constructor takes only the id and name, so the remaining fields
							// are copied below before expand runs.
							expander = new Playlist.PlaylistExpander(
									p.id, p.name);
							if (expander != null) {
								String[] originalFiles = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);

								// set properties that haven't been set by the
								// constructor
								expander.basePath = p.basePath;				
								expander.format = p.format;
								expander.name = p.name;
								expander.artist = p.artist;

								// The four arrays are passed to expand together, and build
								// produces the new playlist.
								expanded = expander.expand(originalFiles,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					} 
					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one for all clients.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpand) {
							// savePlaylist sets its own statuses, so the persisted status ends as
							// SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is current. If none has been loaded or expanded, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as intents arrive, before they are queued, so CANCEL can flag a
		// job that is already running. The intent is still passed to super, which queues it to
		// reach the empty CANCEL branch.
		if (intent != null && "com.ralronex.narodnamuzika.Radio192127.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy cancelling whatever is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
