/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it only if it is young enough; EXPAND builds a detailed playlist from
 * the current one and four string-array resources, then may save it; SAVE writes the current
 * playlist to a file. The static currentPlaylist hands playlists from one step to the next, and
 * results go out as broadcasts carrying the file name or playlist id. Each status change is
 * persisted to private SharedPreferences, where the static isLoading/isExpanding/isSaving helpers
 * read it, while CANCEL is caught in onStartCommand on the main thread.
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

public class Radio192197_PlaylistManager extends IntentService {
	/**
	 * Volatile so onStartCommand and onDestroy, running on the main thread, can mark the loader
	 * cancelled while the worker thread is inside load() or save().
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read this copy, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * This service will be started with action: - LOAD to load a playlist into
	 * memory from file - EXPAND to expand a playlist into one with full details
	 * for each audio item - SAVE to save a playlist to file -- CANCEL to
	 * interrupt ongoing processing and halt the service.
	 * 
	 * You can pass start command parameters directly via static fields in the
	 * PlaylistManager class.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so later requests handled by this instance
	 * report CANCELLED_LOADING, or CANCELLED_EXPANDING when there is a current playlist.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param fileName
	 *            the file to read
	 * @param maxFileAgeMillis
	 *            maximum age of the file; 0 or less means no limit
	 * @return the loaded playlist, or null if it is missing, stale, cancelled
	 *         or could not be read
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
		Playlist playlist = null;
		// keep the loader in a field so a cancel request can reach it
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Age is measured from when loading began, so read time does not count; with the
				// default one-day limit of 86,400,000 ms, a file stamped 30 hours earlier gives
				// 108,000,000 ms, which is over the limit, so status becomes STALE and null is
				// returned.
				long loadStartTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				// A loader marked cancelled from the main thread while load() ran is caught here,
				// so getPlaylist is not called for it.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// cancelled or failed -- leave playlist null
				} else {
					// Status is left unchanged (still LOADING) on the cancelled or failed path,
					// and the caller overwrites it.
					if (maxFileAgeMillis <= 0) {
						// a max file age of 0 or less indicates, don't expire
						// files, just use them whenever.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else if (loadStartTimeMillis
								- playlistStore.timestamp < 0
							|| loadStartTimeMillis
								- playlistStore.timestamp > maxFileAgeMillis) {
						// file is old (or dated in the future) -- mark as such
						setStatus(PlaylistStatus.STALE);
					} else {
						// file is fresh -- use it!
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than an error, and the caller then sends
				// PLAYLIST_NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a context sees the latest
	 * state even when no service instance is running; UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences wPrefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192197."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if ((wPrefs != null) && wPrefs.contains("STATUS")) {
			// setStatus stores the enum's name(), which valueOf turns back into the constant.
			status = PlaylistStatus.valueOf(wPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast carrying the file name; success sends PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		/* do the save... */
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field like a load, but onDestroy leaves it running while status
			// is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent doneIntent = new Intent();
				doneIntent
						.setAction("com.ralronex.narodnamuzika.Radio192197." +
								"PlaylistManager.broadcast.PLAYLIST_SAVED");
				doneIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent
						.putExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
								fileName);
				sendBroadcast(doneIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall through to broadcasting error message
			}
		}
		// if we didn't return (saving successful), we have a failure to save
		// --
		// broadcast error!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, (String) null);
	}

	/**
	 * commit() writes synchronously, so a static getStatus call from another component sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus statusEnum) {
		status = statusEnum;
		SharedPreferences wPrefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192197."
						+ "PlaylistManager", Context.MODE_PRIVATE);
		if (wPrefs != null) {
			SharedPreferences.Editor edit = wPrefs.edit();
			if (edit != null) {
				edit.putString("STATUS", statusEnum.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first; the file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		// something failed with this playlist -- send notification that there's
		// no playlist available for this request.
		Intent intent = new Intent();
		intent
				.setAction("com.ralronex.narodnamuzika.Radio192197." +
						"PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
						status.name());
		if (fileName != null) {
			intent
					.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
							fileName);
		}
		if (playlistID != null) {
			intent
					.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
							playlistID);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too; an EXPAND with
	 * SAVE_AFTER_EXPANDING does go on to save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	public Radio192197_PlaylistManager() {
		super("Radio192197_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a pending or running load is
		// marked cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null)
					&& (playlistStore.isPending() || playlistStore
							.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time on the worker thread; the action string picks LOAD, EXPAND
	 * or SAVE, and any other action, CANCEL included, does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.ralronex.narodnamuzika.Radio192197." +
					"PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.ralronex.narodnamuzika."
								+ "PlaylistManager.extra.FILENAME");
				// Defaults to one day without a MAX_AGE_MILLISECS extra; 0 or less accepts a file
				// of any age.
				final long maxAge = intent
						.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
 DateUtils.DAY_IN_MILLIS);

				if ((fileName == null) || ("".equals(fileName))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String) null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// if processing was cancelled, mark and get out.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent0 = new Intent();
							intent0
									.setAction("com.ralronex.narodnamuzika.Radio192197." +
											"PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent0
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so a receiver can fetch it at
							// once through getCurrentPlaylist.
							Radio192197_PlaylistManager.currentPlaylist = playlist;
							intent0
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
											fileName);
							sendBroadcast(intent0);
						}
					} else {
						// Reached when the file was stale, missing or unreadable; the STATUS
						// extra, such as STALE or NOT_FOUND, tells the receiver which.
						Intent intent0 = new Intent();
						intent0
								.setAction("com.ralronex.narodnamuzika.Radio192197." +
										"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent0
								.addCategory(Intent.CATEGORY_DEFAULT);
						intent0
								.putExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
										status.name());
						intent0
								.putExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(intent0);
					}
				}
			} else if (("com.ralronex.narodnamuzika.Radio192197." +
					"PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inputPlaylist = Radio192197_PlaylistManager.currentPlaylist;
				if (inputPlaylist != null) {
					// All four array ids must be supplied; a missing extra leaves 0, which
					// getStringArray cannot resolve.
					final int filesArrayResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesArrayResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsArrayResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesArrayResId = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String outFileName = intent
							.getStringExtra("com.ralronex.narodnamuzika."
									+ "PlaylistManager.extra.FILENAME");
					// Saves only with the flag set and a name other than empty; a null name passes
					// this test and is then rejected by savePlaylist as ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(outFileName))
							&& intent
									.getBooleanExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expanded = null;
					if (this.cancelled) {
						// cancel was requested before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
										inputPlaylist.name);
							if (playlistExpander != null) {
								final String[] filesArray = resources.getStringArray(filesArrayResId);
								final String[] titlesArray = resources.getStringArray(titlesArrayResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
								// These playlist-wide fields come from the input playlist, not
								// from the resource arrays.
								playlistExpander.basePath = inputPlaylist.basePath;
		                        playlistExpander.format = inputPlaylist.format;
		                        playlistExpander.genre = inputPlaylist.genre;
		                        playlistExpander.artist = inputPlaylist.artist;
								expanded = playlistExpander.expand(filesArray,
										titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}
					// check for cancellation or error, then broadcast the
					// result.
					if (((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, inputPlaylist.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent intent0 = new Intent();
							intent0
									.setAction("com.ralronex.narodnamuzika.Radio192197." +
											"PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent0
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input as current, so a following
							// SAVE writes the expanded version.
							Radio192197_PlaylistManager.currentPlaylist = expanded;
							intent0
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);
							sendBroadcast(intent0);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(expanded, outFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, inputPlaylist.id);
					}
				} else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (("com.ralronex.narodnamuzika.Radio192197." +
					"PlaylistManager.action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the current
				// playlist or file name is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Radio192197_PlaylistManager.currentPlaylist,
						intent
								.getStringExtra("com.ralronex.narodnamuzika."
										+ "PlaylistManager.extra.FILENAME"));
			} else if (("com.ralronex.narodnamuzika.Radio192197." +
					"PlaylistManager.action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
	 * which is how a CANCEL reaches work already running on the worker thread; the intent is still
	 * passed to super afterwards.
	 */
	@Override
    
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.ralronex.narodnamuzika.Radio192197." +
					"PlaylistManager.action.CANCEL")
					.equals(action)) {
				this.cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
