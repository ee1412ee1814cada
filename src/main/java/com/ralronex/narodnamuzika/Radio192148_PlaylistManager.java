/*
 * Runs playlist work for the app in the background: LOAD reads a stored playlist and checks its
 * age, EXPAND builds a full playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. IntentService delivers these intents one at a time on its
 * worker thread. Each outcome is sent as a broadcast, and the progress status is kept both in a
 * field and in SharedPreferences, so the static helpers can read it from other components. The
 * loaded or expanded playlist is held in a static field that SAVE and EXPAND read. A CANCEL intent
 * is handled in onStartCommand on the main thread, so it does not wait behind queued work; it sets
 * flags that the worker checks after a load or an expansion.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192148_PlaylistManager extends IntentService {

	/**
	 * Last value written by setStatus. It is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader for the load or save in progress; each load or save creates a new one. The main
	 * thread may mark it CANCELLED in onStartCommand or onDestroy while the worker is still using
	 * it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * on this same service instance takes its cancelled path.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives a single service instance and other classes in the package can read
	 * it through getCurrentPlaylist. A successful LOAD or EXPAND replaces it, as does
	 * setCurrentPlaylist; SAVE and EXPAND use whatever it holds when they run.
	 */
	private static Playlist currentPlaylist;  

	public Radio192148_PlaylistManager() {
		super("Radio192148_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file's age
	 * is within the limit. Otherwise it returns null and sets the status to STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader reports cancelled or failed, the status stays at the LOADING
	 * set by the caller.
	 */
	private Playlist loadPlaylist(
			String fileName,
			long maxAgeMs
	) {
		Playlist loadedPlaylist = null;
		long loadStartMs;
		long lastModifiedMs;
		long ageMs;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The current wall-clock time in ms, taken before the header is read.
				loadStartMs = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					lastModifiedMs = playlistFile.timestamp;

					// For example, with maxAgeMs 86400000 and a timestamp 3600000 ms before the
					// load started, ageMs is 3600000 and the result is FRESH. A timestamp later
					// than the load start gives a negative age, which counts as STALE.
					ageMs = loadStartMs - lastModifiedMs;

					// A non-positive max age means the stored playlist never expires
					if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iex) {
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none has been stored yet.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper context
	) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus readStatus = defaultStatus;
		String readStatusString;
		SharedPreferences sharedPrefs;

		sharedPrefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192148.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				readStatusString = sharedPrefs.getString("STATUS", defaultStatus.name());
				readStatus = PlaylistStatus.valueOf(readStatusString);
			}
		}

		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. On success it sets SAVED, sends
	 * PLAYLIST_SAVED with the file name and returns. Every other path, including an IOException
	 * from the loader, sets ERROR_SAVING and sends ERROR with the file name, which may be null.
	 */
	private void savePlaylist(
			Playlist playlist,
			String fileName
	) {
		if ((playlist != null) && (
						(fileName != null) && !fileName.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);

					sendBroadcast(intent);

					// Returning here keeps the success path from falling through to the error
					// status and broadcast below.
					return;
				}
				catch (IOException iex) {
					iex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the field first and then persists the name with commit, which writes synchronously.
	 * That way the static readers see the new value as soon as this method returns. The
	 * preferences name and the STATUS key must match the ones in readStatus.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;

		SharedPreferences sharedPrefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192148.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			android.content.SharedPreferences.Editor spEditor = sharedPrefs.edit();

			if (spEditor != null) {
				spEditor.putString("STATUS", pStatus.name());
				spEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so each caller sets the failure status
	 * before calling this method.
	 */
	private void broadcastError(
			String fileName,
			String playlistAlias
	) {
		Intent intent = new Intent();

		intent.setAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistAlias != null) {
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistAlias);
		}

		sendBroadcast(intent);
	}

	/**
	 * Like the two helpers below, this checks the persisted status rather than the field, so any
	 * component holding a ContextWrapper can poll it without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);

		return ((readStatus == PlaylistStatus.LOADING)
				|| (readStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);

		return ((readStatus == PlaylistStatus.SAVING)
				|| (readStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While the status is SAVING the loader is not marked cancelled, so a save that is being
	 * written is allowed to finish when the service is destroyed.
	 */
	@Override
	public void onDestroy() {

		if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Each action sets its
	 * in-progress status first, then ends in exactly one success or failure broadcast. An
	 * expansion with saving turned on also sends the save's own broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;

		playlist = null;

		if (intent != null) {
			action = intent.getAction();

			if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileNameToLoad = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 3600 × 1000 = 86,400,000 ms.
				long maxAgeMs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*3600L*1000L);

				if ((fileNameToLoad != null) && !fileNameToLoad.equals("")) {

					playlist = loadPlaylist(fileNameToLoad, maxAgeMs);

					// Cancellation is checked only after loadPlaylist returns. A cancel that
					// arrives during the load therefore discards its result and reports
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelRequested
							&& !((playlistFile != null) && playlistFile.isCancelled())
							&& !((expander != null) && expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileNameToLoad);
								sendBroadcast(outIntent);
							}
						}
						else {
							// Playlist was not loaded...
							Intent outIntent = new Intent();
							outIntent.setAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader was cancelled or
							// failed.
							outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileNameToLoad);
							sendBroadcast(outIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileNameToLoad, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileNameToLoad, null);
				}
			}

			else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist = false;
				playlist = null;
				// Expansion always starts from the current static playlist. If none has been set,
				// it fails with ERROR_EXPANDING and an ERROR broadcast that carries no file name
				// or playlist id.
				Playlist toExpand = currentPlaylist;
				String playlistAlias;
				Resources res;
				String[] streamFileNames;
				String [] titles;
				String[] descriptions;
				String[] trackTypes;
				int resId;

				if (toExpand != null) {
					playlistAlias = toExpand.id;
					// The four array ids default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so the caller must
					// supply all four.
					resId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// A missing file name is null, not an empty string, so it passes this check.
					// If saving is then requested, savePlaylist rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						savePlaylist = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that was already requested stops the work before any resources are
					// read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
					else if (toExpand != null) {
						res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

							if (expander != null) {
								streamFileNames = res.getStringArray(resId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.basePath = toExpand.basePath;
								expander.format = toExpand.format;
								expander.artist = toExpand.artist;
								expander.genre = toExpand.genre;

								// The resource arrays are passed in the order files, titles,
								// descriptions, track types. The basePath, format, artist and
								// genre copied just above carry over into the built playlist.
								playlist = expander.expand(streamFileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion takes precedence over a built playlist: the result
					// is dropped and not stored in currentPlaylist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);						
					}
					else {
						// Playlist expanded...
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast is sent, so receivers that call getCurrentPlaylist get
								// the new playlist.
								currentPlaylist = playlist;
								outIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(outIntent);
							}

							// The save runs after PLAYLIST_EXPANDED has been sent, so a save
							// failure arrives as a separate ERROR broadcast that follows the
							// expansion broadcast.
							if (savePlaylist) {
								savePlaylist(playlist, playlistFileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistAlias);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here so the status is already in place before savePlaylist
				// validates its inputs. That method sets it again once the inputs pass.
				setStatus(PlaylistStatus.SAVING);

				String toSaveFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				Playlist toSave = currentPlaylist;

				savePlaylist(toSave, toSaveFileName);
			}

			else if ("com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.CANCEL".equals(action)) {
				;
			}
		}
	}

	/**
	 * Runs on the main thread when the intent is delivered, before it is queued for the worker. A
	 * CANCEL intent is still passed to super afterwards, so it is also queued and later reaches
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it does not wait behind queued work
		if ((intent != null) 
				&& "com.ralronex.narodnamuzika.Radio192148.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stops the whole service, which also triggers onDestroy's cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
