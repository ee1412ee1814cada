/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts that carry the default category.
 * onHandleIntent dispatches by action: load reads a file through PlaylistLoader and checks its
 * age, expand builds a new playlist from four string-array resources with PlaylistExpander, and
 * save writes the static current playlist back through PlaylistLoader. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static query helpers
 * can report progress to other components. Cancel requests are taken in onStartCommand, ahead of
 * the queue, by flagging the running loader and expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192206_PlaylistManager extends IntentService {
	static final String
		PLAYLIST_MANAGER_S =
			"com.ralronex.narodnamuzika.Radio192206.PlaylistManager";

	static final String
		STATUS_PREF = "STATUS";

	static final String
		ACTION_LOAD =
			PLAYLIST_MANAGER_S + ".action.LOAD";
	static final String
		ACTION_SAVE =
			PLAYLIST_MANAGER_S + ".action.SAVE";
	static final String
		ACTION_EXPAND =
			PLAYLIST_MANAGER_S + ".action.EXPAND";
	static final String
		ACTION_CANCEL =
			PLAYLIST_MANAGER_S + ".action.CANCEL";

	static final String
		BROADCAST_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_S + ".broadcast.PLAYLIST_LOADED";
	static final String
		BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER_S + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String
		BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_S + ".broadcast.PLAYLIST_EXPANDED";
	static final String
		BROADCAST_PLAYLIST_SAVED =
			PLAYLIST_MANAGER_S + ".broadcast.PLAYLIST_SAVED";
	static final String
		BROADCAST_ERROR =
			PLAYLIST_MANAGER_S + ".broadcast.ERROR";

	static final String
		EXTRA_FILENAME =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String
		EXTRA_MAX_AGE_MILLISECS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String
		EXTRA_FILES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String
		EXTRA_TITLES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String
		EXTRA_TRACK_TYPES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String
		EXTRA_PLAYLIST_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String
		EXTRA_STATUS =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";

	static final long
		DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;		//1 day

	/**
	 * Shared by every instance of the service and by callers of the static accessors;
	 * onHandleIntent replaces it only after a successful load or expand.
	 */
	private static Playlist
		currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * flag it from the main thread; holds the loader of the most recent load or save.
	 */
	private volatile PlaylistLoader
		playlistLoader;
	private volatile PlaylistExpander
		playlistExpander;
	/**
	 * Set by a cancel request; onHandleIntent checks it after a load finishes and before an expand
	 * starts.
	 */
	private volatile boolean
		cancelled;
	/**
	 * Last value passed to updateStatus; the not-loaded and error broadcasts send its name as
	 * EXTRA_STATUS so receivers can tell the cause.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;

	public Radio192206_PlaylistManager() {
		super("Radio192206_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Maps the persisted name back to the enum with valueOf, and falls back to UNKNOWN when there
	 * is no preference file or no key; the stored value always comes from updateStatus writing
	 * status.name(), so it matches a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp =
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_S,
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains(STATUS_PREF)) {
			result =
				PlaylistStatus.valueOf(
					sp.getString(
						STATUS_PREF,
						PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets a caller tell that a job touching the current playlist is still in progress, based on
	 * the last persisted status, not on this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so only an unfinished load is abandoned; an
		// unfinished expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending()
					|| playlistLoader.isRunning()))
		{
			playlistLoader.state = LoaderState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending()
					|| playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME);
				// Falls back to one day (86,400,000 ms) when the extra is absent.
				final long maxAgeMillisecs =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is tested before the playlist, so a cancel wins even when
					// loadPlaylist returned a result.
					if (cancelled
							|| (playlistLoader != null
								&& playlistLoader.isCancelled())
							|| (playlistExpander != null
								&& playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastPlaylistLoadedIntent =
								new Intent();
							broadcastPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							currentPlaylist = playlist;
							broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastPlaylistLoadedIntent);
						}
					} else {
						final Intent broadcastPlaylistNotLoadedIntent =
							new Intent();
						broadcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the cause left by loadPlaylist: NOT_FOUND, STALE, ERROR_LOADING,
						// or still LOADING when the loader reported failure without throwing.
						broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastPlaylistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the current playlist, so a load must have completed first;
				// with none, the else branch reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String id = playlist.id;

					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename
					// passes this test and then savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Seeded with the id and name of the current playlist; its base path,
							// genre, artist and format are copied over before expanding.
							playlistExpander =
								new PlaylistExpander(
									playlist.id,
									playlist.name);

							if (playlistExpander != null) {
								// Each resource id comes from an int extra that defaults to 0 when
								// absent; the four arrays are passed to expand in the same order.
								final String[] fileNames =
									resources.getStringArray(filesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								playlistExpander.basePath = playlist.basePath;
								playlistExpander.genre = playlist.genre;
								playlistExpander.artist = playlist.artist;
								playlistExpander.format = playlist.format;

								expandedPlaylist =
									playlistExpander
										.expand(
											fileNames,
											titles,
											descriptions,
											trackTypes)
									.build();
							}
						}
					}

					// Cancellation is tested first, so an expander cancelled from onStartCommand
					// during expand reports CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);

					} else {
						updateStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent broadcastPlaylistExpandedIntent =
								new Intent();
							broadcastPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcastPlaylistExpandedIntent);
						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME);

				// Writes whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches the
	 * loader and expander while an earlier intent is still being handled; the cancel intent itself
	 * is queued afterwards and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads playlist from file. Uses PlaylistLoader object.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs)
	{
		Playlist result = null;

		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count towards the
				// age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// the age check only applies when loading was neither cancelled nor failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;

					// A positive limit is enforced against the loader's timestamp: with the
					// default 86,400,000 ms, a file stamped 172,800,000 ms ago is STALE and
					// returns null, and a future timestamp (negative age) is STALE too; a limit of
					// 0 or less disables the check.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs))
					{
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, as FileNotFoundException is its subclass; a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Writes the playlist under the given filename and broadcasts PLAYLIST_SAVED with that
	 * filename, or records ERROR_SAVING and broadcasts an error when the playlist or filename is
	 * missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);

			// Replaces the field so onDestroy can see it; onDestroy leaves it running while the
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);

					final Intent broadcastPlaylistSavedIntent =
						new Intent();
					broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastPlaylistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();

					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus called from another component sees
	 * the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp =
			getSharedPreferences(PLAYLIST_MANAGER_S, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status name, plus the filename and playlist id only when they are not
	 * null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(broadcastErrorIntent);
	}

}
