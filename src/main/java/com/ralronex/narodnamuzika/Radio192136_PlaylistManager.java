/*
 * An IntentService that loads, expands and saves a Playlist one request at a time on its worker
 * thread, in response to LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome by
 * broadcast. The working playlist sits in a static field shared with other components through
 * getPlaylist and setPlaylist. LOAD and EXPAND replace it on success, and SAVE writes it to a
 * file. Every status change is also written to private SharedPreferences, so callers can poll
 * progress through readStatus and the is... helpers. CANCEL is caught in onStartCommand on the
 * main thread, and onHandleIntent checks the resulting flags once its work returns.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192136_PlaylistManager extends IntentService {

	/**
	 * Static so that it outlives any one service instance and can be read by callers that never
	 * bind to the service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread in onHandleIntent writes them, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	
	public Radio192136_PlaylistManager() {
		super("Radio192136_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only if the loader finishes without being cancelled or failing and the
	 * stored timestamp is recent enough. In every other case it returns null. It leaves STALE,
	 * NOT_FOUND or ERROR_LOADING as the status, or leaves the caller's LOADING if the loader was
	 * cancelled or failed. The loader goes into the playlistStore field so that CANCEL and
	 * onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			long now, age;
			try {
				// The time is taken before loading. For example, with timestamp 1000, now 5000 and
				// the default limit of 86400000, the age is 4000 and the playlist is FRESH. An age
				// of 90000000, or a negative age, gives STALE.
				now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					age = now - playlistStore.timestamp;
					// A non-positive maximum age accepts any stored playlist
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192136.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise it sets ERROR_SAVING and
	 * broadcasts an error carrying the filename, which may be null. On success the status goes
	 * SAVING, then SAVED, followed by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, so a save in
			// progress is not cut short when the service stops.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcastIntent);
				savedOk = true;
			} catch (IOException e) {
				e.printStackTrace();
				savedOk = false;
			}
		} else
			savedOk = false;
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in any component of the app
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192136.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which kind of failure happened. The
	 * filename and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistName != null)
			errorIntent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistName);
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so any Context can
	 * call them without reaching the service object.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Marks any loader that is still pending or running as cancelled, unless a save is in
		// progress. Any expander that is still active is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			int filesResId, titlesResId, descrResId, trackTypesResId;
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				Playlist playlist;
				long maxAgeMillis;
				// LOADING is stored before the extras are checked, so pollers see activity even
				// when the request turns out to be invalid.
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. A value of zero or less turns the age
				// check off inside loadPlaylist.
				maxAgeMillis = intent
						.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, because a CANCEL can arrive while the load is
					// running. Any one of the three signals turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist is published before the broadcast is sent, so a
								// receiver that calls getPlaylist gets the new one.
								currentPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The broadcast carries the status left by loadPlaylist, so receivers
							// can tell a stale file from a missing or unreadable one.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Builds a new playlist from the current one's id, name, basePath, genre, artist
				// and format, plus four string-array resources named by the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist, source = currentPlaylist;
				String playlistId = null, filename;
				boolean saveAfterExpanding;
				if (source != null) {
					playlistId = source.id;
					// Each of the four resource ids defaults to 0, so the caller must supply all
					// four.
					filesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descrResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A save follows only if the flag is set and the filename is not empty. A null
					// filename passes this test, and savePlaylist then ends it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					playlist = null;
					// If the request was cancelled before expanding started, it returns at once
					// with CANCELLED_EXPANDING and the source id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field so that CANCEL or onDestroy can
							// stop it in the middle of expanding.
							playlistExpander = new Playlist.PlaylistExpander(
									source.id, source.name);
							if (playlistExpander != null) {
								playlistExpander.basePath = source.basePath;
								playlistExpander.genre = source.genre;
								playlistExpander.artist = source.artist;
								playlistExpander.format = source.format;
								String[] files = res
										.getStringArray(filesResId), titles = res
										.getStringArray(titlesResId), descr = res
										.getStringArray(descrResId), trackTypes = res
										.getStringArray(trackTypesResId);
								playlist = playlistExpander
										.expand(files, titles, descr, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander is reported as
					// CANCELLED_EXPANDING even if build still returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is currently shared. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.ralronex.narodnamuzika.Radio192136.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
