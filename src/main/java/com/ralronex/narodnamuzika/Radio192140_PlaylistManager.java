package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192140_PlaylistManager extends IntentService {

	private static final String TAG = "com.ralronex.narodnamuzika.Radio192140";
	
	/**
	 * Static so the playlist outlives this service instance, because an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three are written on the main thread by onStartCommand and read by the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio192140_PlaylistManager() {
		super("Radio192140_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh enough. Otherwise it returns
	 * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or the caller's
	 * LOADING when the loader was cancelled or failed without an exception. A maxAgeMilliseconds
	 * of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Stored in the field before loading so that a CANCEL or onDestroy can reach the loader in
		// the middle of the load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		try {
			long now, age;
			now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel that lands during the load leaves the loader cancelled or failed, so nothing
			// is read.
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			// Age is measured from just before the load. Example: with the default 86,400,000 ms
			// and a timestamp 25 hours old, age is 90,000,000, which gives STALE and a null
			// result. A timestamp in the future gives a negative age, which is also STALE.
			age = now - loader.timestamp;
			if (maxAgeMilliseconds > 0
					&& (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if nothing was
	 * ever stored, so callers without the service instance can check progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusStored = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(TAG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String sStatus = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			statusStored = PlaylistStatus.valueOf(sStatus);
		}
		return statusStored;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING here also makes onDestroy leave this loader running instead of cancelling it.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedBroadcast = new Intent();
			playlistSavedBroadcast.setAction(TAG
					+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(playlistSavedBroadcast);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status in memory and persists its name. commit() writes synchronously, so a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(
				TAG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status name so receivers can tell which failure
	 * happened. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadacast = new Intent();
		errorBroadacast
				.setAction(TAG + ".PlaylistManager.broadcast.ERROR");
		errorBroadacast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadacast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			errorBroadacast.putExtra(EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			errorBroadacast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorBroadacast);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
	
		PlaylistStatus statusStored = readStatus(context);
		result = (statusStored == PlaylistStatus.EXPANDING);
		
		return result;
	}

	/**
	 * Like the other checks, this uses the persisted status and not the field, so it works from
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus statusStored = readStatus(context);
		result = statusStored == PlaylistStatus.LOADING || statusStored == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus statusStored = readStatus(context);
		result = statusStored == PlaylistStatus.SAVING || statusStored == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is allowed to finish. Any other pending or running loader is
		// marked cancelled, and the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a bad request moves straight
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra falls back to MAXAGE_DEFAULT, so loads check age unless the
				// caller passes zero or less.
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAXAGE_DEFAULT);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMilliseconds);

				// A cancel may show only in the loader's or expander's state, so this is
				// reported as a cancel and not as a failed load.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result != null) {
					if (result != null) {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast
								.setAction(TAG
										+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load. Cancelled or failed
						// loads keep the previous playlist.
						currentPlaylist = result;
						loadedBroadcast.putExtra(
								EXTRA_FILENAME,
								filename);
						sendBroadcast(loadedBroadcast);
					}
				} else {
					// The STATUS extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND, ERROR_LOADING, or LOADING after a silent loader failure.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast
					.setAction(TAG
							+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
							status.name());
					notLoadedBroadcast.putExtra(EXTRA_FILENAME,
							filename);
					sendBroadcast(notLoadedBroadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on a local snapshot, so a setCurrentPlaylist call during the
				// expand does not change which playlist is read.
				Playlist provisional = currentPlaylist;
				Playlist result = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = null;
				boolean mustSaveAfterExpand = false;

				if (provisional == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String pid = provisional.id;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// The save flag is skipped only for an empty string. A null filename still reads
				// it, and savePlaylist then rejects the null with ERROR_SAVING.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!"".equals(filename))
					mustSaveAfterExpand = intent.getBooleanExtra(
							EXTRA_SAVE_PLAYLIST_AFTER_EXPAND, false);

				// A CANCEL seen before the expander is built stops here, before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, provisional.id);
					return;
				} else if (provisional != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(provisional.id,
								provisional.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander copies basePath, format, genre and artist so the expanded
							// playlist keeps these from the provisional one.
							expander.basePath = provisional.basePath;
							expander.format = provisional.format;
							expander.genre = provisional.genre;
							expander.artist = provisional.artist;
							// The four arrays are read from the resource ids in the intent and
							// passed to expand in this order.
							result = expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// The cancel check comes first, so a cancel during the expand is reported as
				// CANCELLED_EXPANDING even if expand returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, provisional.id);
				} else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent playlistExpandedBroadcast = new Intent();
						playlistExpandedBroadcast
								.setAction(TAG
										+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedBroadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						playlistExpandedBroadcast.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
								result.id);
						sendBroadcast(playlistExpandedBroadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers see the expansion
					// before PLAYLIST_SAVED or a save error.
					if (mustSaveAfterExpand)
						savePlaylist(result, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_LOAD = TAG
			+ ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = TAG
			+ ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = TAG
			+ ".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = TAG
			+ ".PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPAND = "com.ralronex.narodnamuzika"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The product 86,400,000 is computed in int and fits easily before it is widened to long.
	 */
	private static final long MAXAGE_DEFAULT = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
}
