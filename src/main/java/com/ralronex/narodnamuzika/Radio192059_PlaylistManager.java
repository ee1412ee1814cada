/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through broadcasts. onHandleIntent dispatches on the intent action. Load
 * reads a file through a PlaylistLoader and checks its age. Expand builds a larger playlist from
 * string-array resources through a PlaylistExpander. Save writes the in-memory playlist back
 * through a loader. The result lives in the static currentPlaylist, which is set before every
 * success broadcast so receivers can read it with getCurrentPlaylist, while progress is persisted
 * in shared preferences by setStatus so the static status checks work from any ContextWrapper;
 * cancel intents are intercepted in onStartCommand and flag the running loader or expander.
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

public class Radio192059_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which setStatus stores the PlaylistStatus name and getStatus
	 * reads it back.
	 */
	public static final String		SHARED_PREFERENCES							=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager";
	public static final String		SHARED_PREF_STATUS							= "STATUS";

	/**
	 * Sent on every failure path, carrying EXTRA_STATUS and, where known, the filename or the
	 * playlist id.
	 */
	public static final String		ACTION_ERROR								=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.ERROR";
	public static final String		ACTION_LOAD									=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.LOAD";
	public static final String		ACTION_EXPAND								=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.EXPAND";
	public static final String		ACTION_SAVE									=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.SAVE";
	public static final String		ACTION_CANCEL								=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.CANCEL";

	public static final String		EXTRA_STATUS								=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String		EXTRA_FILENAME								=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age for ACTION_LOAD; onHandleIntent defaults it to one day, and a value of
	 * zero or less disables the age check in loadPlaylist.
	 */
	public static final String		EXTRA_MAX_AGE_MILLISECS						=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String		EXTRA_PLAYLIST_ID							=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		EXTRA_FILES_RES_ID							=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID							=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID					=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID					=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured on ACTION_EXPAND, and only together with an EXTRA_FILENAME other than the
	 * empty string.
	 */
	public static final String		EXTRA_SAVE_AFTER_EXPANDING					=
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String		ACTION_PLAYLIST_LOADED						=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String		ACTION_PLAYLIST_NOT_LOADED					=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String		ACTION_PLAYLIST_EXPANDED					=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String		ACTION_PLAYLIST_SAVED						=
			"com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent writes them on the IntentService worker thread.
	 */
	private volatile PlaylistStatus					status;
	private volatile boolean						cancelled;
	private volatile Playlist.PlaylistLoader		store;
	private volatile Playlist.PlaylistExpander		expander;

	/**
	 * Shared by every instance in the process; replaced after a successful load or expansion, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist					currentPlaylist;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status instead of the instance field, so callers without the service see
	 * the last value written by setStatus; valueOf parses the name() stored there, and a missing
	 * key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus	result	= PlaylistStatus.UNKNOWN;

		SharedPreferences	p	= c.getSharedPreferences(SHARED_PREFERENCES,
															Context.MODE_PRIVATE);
		if (p != null && p.contains(SHARED_PREF_STATUS)) {
			result	= PlaylistStatus.valueOf(
				p.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist	= p;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio192059_PlaylistManager() {
		super("Radio192059_PlaylistManager");

		status	= PlaylistStatus.UNKNOWN;
	}

	// BEGIN loading and expanding playlist

	private Playlist loadPlaylist(String filename, long ageInMillisecs) {
		// Returns the playlist only when the loader neither was cancelled nor failed and the file
		// is young enough; otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in
		// status, or leaving status unchanged on cancel or failure.
		Playlist	result				= null;

		store	= new Playlist.PlaylistLoader();
		if (store != null) {

			try {
				// Current time is taken before loading, so the duration of the load does not add
				// to the measured age.
				long	currentDateTime	= System.currentTimeMillis();

				store.load(this, filename);

				if (store.isCancelled() || store.hasFailed()) {
					// cancelled or failed, nothing to return
				}
				else {
					// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
					// ms ago is STALE; a timestamp in the future gives a negative age and is also
					// STALE, and a limit of zero or less accepts any age.
					long	age		= currentDateTime - store.timestamp;
					if (ageInMillisecs > 0 && (age < 0 || age > ageInMillisecs)) {
						// playlist was outdated
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result	= store.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			// swallow exception if file is not found, it is in the nature of things.
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Updates both the instance field and the preference; commit writes synchronously, so a
	 * getStatus call right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status			= status;

		SharedPreferences	p	= getSharedPreferences(SHARED_PREFERENCES,
															Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor	edit	= p.edit();
			if (edit != null) {
				edit.putString(SHARED_PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * These checks read only the persisted status, so they reflect the latest setStatus call
	 * rather than a particular service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus	status	= getStatus(c);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus	status	= getStatus(c);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * Let service destruction interrupt loading (but not saving).
		 * Let service destruction interrupt expanding.
		 */
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isPending() || store.isRunning())) {
			store.state	= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * The IntentService invokes the onHandleIntent callback method, passing it the Intent.
	 * Results are published to the app via broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread one intent at a time, so a save queued behind a
		// load sees currentPlaylist as that load left it.
		if (intent != null) {
			final String action	= intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// get intent parameters
				String		filename	= intent.getStringExtra(EXTRA_FILENAME);
				long		ageInMillisecs	= intent.getLongExtra(
													EXTRA_MAX_AGE_MILLISECS,
													DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (!(filename == null || "".equals(filename))) {
					// load playlist
					Playlist	p		= loadPlaylist(filename, ageInMillisecs);
					// Cancellation is checked after loading because a cancel intent can arrive on
					// the main thread while loadPlaylist runs; a cancel then wins over any result,
					// even a loaded playlist.
					if (!cancelled &&
							(store == null || !store.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								// publish results via broadcast
								Intent	i	= new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// store playlist in memory before broadcasting
								currentPlaylist	= p;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else {
							// broadcast attempt to load playlist was unsuccessful
							Intent	i	= new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
							// or still LOADING when the loader reported failure without throwing.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else {
						// loading of playlist was cancelled
						// save status, broadcast error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// filename not specified, save status, broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// we pass only current playlist
				Playlist		playlist			= currentPlaylist;
				if (playlist != null) {
					// get parameters
					String	playlistId				= playlist.id;
					// what is needed to get resources
					int		filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int		titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int		descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int		trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// save after expanding?
					String	saveAfterExpandingFilename
													= intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not the empty string.
					boolean	save					= (!("".equals(saveAfterExpandingFilename)) &&
														intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
															false));
					// BEGIN algorithm for expanding
					Playlist		expanded		= null;

					// Do sanity checks, then expand
					if (cancelled) {
						// Expansion cancelled before we could start
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
					else {
						// Sanity checks, then expansion
						if (playlist != null) {
							Resources	r			= getResources();

							if (r != null) {
								// Start of expansion algorithm
								expander			= new Playlist.PlaylistExpander(
																playlist.id,
																playlist.name);
								if (expander != null) {
									String[]	files	= r.getStringArray(filesResId);
									String[]	titles	= r.getStringArray(titlesResId);
									String[]	descriptions
														= r.getStringArray(descriptionsResId);
									String[]	trackTypes
														= r.getStringArray(trackTypesResId);

									// Playback state is copied so the expanded playlist resumes
									// from the same track, in the same modes.
									final int	currentTrack	= playlist.getCurrentIndex();
									expander.shuffleMode		= playlist.shuffleMode;
									expander.repeatMode			= playlist.repeatMode;

									expanded			= expander.expand(files, titles,
																		descriptions,
																		trackTypes).build();
									expanded.setCurrentIndex(currentTrack);
								}
							}
						}
					}
					// END algorithm for expanding

					if (expander != null && expander.isCancelled()) {
						// Save status, broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancellation is checked before the result, so a playlist built by an
						// expander that was cancelled meanwhile is discarded and never stored in
						// currentPlaylist.
						broadcastError((String)null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							// broadcast results
							Intent	i			= new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// store expanded playlist in memory before broadcasting
							currentPlaylist	= expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}

						// Saving runs inside the same intent after the expanded broadcast, so
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, saveAfterExpandingFilename);
						}
					}
					else {
						// Error while expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached when expanded stayed null, for example because getResources
						// returned null.
						broadcastError((String)null, playlistId);
					}
				}
				else {
					// Current playlist not specified
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is in
				// memory or the filename is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Cancel requests are handled here, before the intent is queued for onHandleIntent.
		 */

		boolean		cancel					= false;

		if (intent != null) {
			String	action	= intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Stop loading or expanding
				cancel				= true;
				// Setting the flags here on the main thread reaches work already running on the
				// worker thread, which would otherwise see this intent only after finishing.
				cancelled			= true;
				if (store != null) {
					store.state	= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}

		if (cancel) {
			// stopSelf leads to onDestroy, which cancels pending or running work once more.
			stopSelf();
		}

		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// END loading and expanding playlist

	// BEGIN saving playlist
	private void savePlaylist(Playlist p, String filename) {
		// Both a playlist and a non-empty filename are required; otherwise control falls through
		// to the error broadcast below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces store, so a later cancel intent or onDestroy acts on this saving loader.
			store				= new Playlist.PlaylistLoader(p);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// broadcast success
				Intent	i			= new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				// Returning here keeps the error path below for missing input and IOException
				// only.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Playlist or filename missing, or an error occurred while saving file
		 */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	// END saving playlist

	private void broadcastError(String filename, String playlistId) {
		// EXTRA_STATUS takes the current status, so each caller must set the failure status before
		// calling.
		Intent	i			= new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
