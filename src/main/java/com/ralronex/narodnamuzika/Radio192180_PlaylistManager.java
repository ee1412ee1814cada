/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and keeps it only if it is fresh enough, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources and can then save it, and SAVE writes the current
 * playlist to a file. Results go out as broadcasts, and the static currentPlaylist carries the
 * loaded or expanded playlist between intents and to callers of getCurrentPlaylist. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * checks can read it without a service instance. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results by broadcast.
 */
public class Radio192180_PlaylistManager extends IntentService {

	/**
	 * Set by CANCEL on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, for loading or for saving, so CANCEL and onDestroy can mark
	 * it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	
	/**
	 * Mirrors the persisted status; broadcastError reads this copy, so setStatus must come before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is young enough. A stale file
	 * gives null with status STALE, and a cancelled or failed load gives null without any status
	 * change.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {

		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		try {

			// Taken before the load, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}

			// a non-positive maximum age accepts a playlist of any age
			long age = now - playlistLoader.timestamp;
			// With the default limit of one day (86,400,000 ms), a file stamped two hours ago has
			// an age of 7,200,000 and is FRESH. A timestamp in the future gives a negative age and
			// is STALE.
			if ((max_age_millisecs <= 0) || (age >= 0 && age <= max_age_millisecs)) {
				pl = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a loading error.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}

		return pl;
	}

	public Radio192180_PlaylistManager() {
		super("Radio192180_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192180.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stat);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * before any loader is made. On success the status becomes SAVED and PLAYLIST_SAVED carries
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader, so CANCEL can reach the save in progress.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		if (playlistLoader == null) {
			return;
		}

		try {

			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intentSend = new Intent();
			intentSend.setAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentSend.addCategory(Intent.CATEGORY_DEFAULT);
			intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intentSend);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
	}

	/**
	 * commit writes the preference synchronously, so the persisted status is in place before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192180.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, plus the filename and playlist id only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intentSend = new Intent();
		intentSend.setAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.ERROR");
		intentSend.addCategory(Intent.CATEGORY_DEFAULT);
		intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intentSend);
	}

	/**
	 * These checks read the persisted status, so they work from any context whether or not the
	 * service is running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// While SAVING, the loader is left alone so destroying the service does not mark the save
		// cancelled; other running or pending loads are flagged cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Each action sets its in-progress status first, so the static checks report it while the work
	 * runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// load playlist

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without this extra the maximum age is one day.
				long max_age_millisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, max_age_millisecs);

				// onStartCommand may have flagged cancellation while the load ran; any of the
				// three signals wins over the load result.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (pl != null) {
					if (pl != null) {
						Intent intentSend = new Intent();
						intentSend.setAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentSend.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentSend);
					}
				} else {
					// The status extra carries the last recorded status, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					Intent intentSend = new Intent();
					intentSend.setAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);
					intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentSend);
				}

			} else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = currentPlaylist;

				// expand playlist

				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlist_id = pl.id;

				// Each resource id defaults to 0, which names no resource, so getStringArray needs
				// all four extras to be set.
				int files_array_res_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles_array_res_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions_array_res_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				int tracktypes_array_res_id = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {

					Resources resources = getResources();

					if (resources != null) {

						// The expander takes the id and name in its constructor and gets the other
						// playlist fields by assignment before expand.
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);

						if (playlistExpander != null) {

							String[] files_array = resources.getStringArray(files_array_res_id);
							String[] titles_array = resources.getStringArray(titles_array_res_id);
							String[] descriptions_array = resources.getStringArray(descriptions_array_res_id);
							String[] tracktypes_array = resources.getStringArray(tracktypes_array_res_id);

							playlistExpander.basePath = pl.basePath;
							playlistExpander.artist = pl.artist;
							playlistExpander.genre = pl.genre;
							playlistExpander.format = pl.format;

							expanded = playlistExpander.expand(files_array, titles_array, descriptions_array, tracktypes_array).build();
						}
					}
				}

				// Checked before the null test, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}

				if (expanded == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);

				if (expanded != null) {
					Intent intentSend = new Intent();
					intentSend.setAction("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the loaded one, so a later SAVE writes the
					// expanded form.
					currentPlaylist = expanded;

					intentSend.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(intentSend);
				}

				// The chained save moves the status on from EXPANDED to SAVING and then to SAVED
				// or ERROR_SAVING.
				if (save_after_expanding) {
					savePlaylist(expanded, filename);
				}

			} else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again itself and handles a null current playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));

			} else if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can reach
	 * work already running on the worker thread. The intent is still passed on to the queue, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if ("com.ralronex.narodnamuzika.Radio192180.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
