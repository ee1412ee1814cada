/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. Progress is kept in the
 * volatile status field and mirrored into private shared preferences, so other components can poll
 * it through readStatus and the is... helpers without a service instance. A loaded or expanded
 * playlist goes into a static field shared across the process. EXPAND and SAVE act on whatever
 * that field holds, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * handled in onStartCommand, which sets flags the worker checks after loading or expanding.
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

public class Radio192216_PlaylistManager extends IntentService {

	/**
	 * Preferences file shared by setStatus and readStatus; the status is stored under the key
	 * STATUS as an enum name.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager";

	// Intent extra keys
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so later LOAD and EXPAND intents
	 * handled by this same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance. It is null until a load succeeds or
	 * setCurrentPlaylist is called, and it is replaced only on a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
	 * the worker thread may be inside expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the loader of the latest load or save; volatile for the same cross-thread cancelling.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192216_PlaylistManager() {
		super("Radio192216_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded without cancel or failure and is fresh
	 * enough. Otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged when the loader itself reports cancellation or failure. A max age of zero or
	 * less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Captured before the load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					long age_millisecs = now - this.playlistFile.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. Example:
					// with a max age of 86,400,000 and a file stamped 90,000,000 ms before now,
					// the age of 90,000,000 exceeds the max, so the status is STALE and null is
					// returned.
					if ((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Values are written only by setStatus from
	 * name(), so renaming an enum constant would make valueOf throw on an older stored value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					defaultStatus.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename, whereas bad input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					// Same action text as BROADCAST_PLAYLIST_SAVED, and the extra key below
					// matches EXTRA_FILENAME, so change them together.
					broadcast.setAction("com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
									filename);
					this.sendBroadcast(broadcast);
					// Returning here skips the error path below.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is in place before
	 * the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Radio192216_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_STATUS,
				this.status.name());
		if (fileName != null) {
			broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		this.sendBroadcast(broadcast);
	}

	// Actions
	public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192216.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * These helpers read the stored status, not the field, so they work from any ContextWrapper in
	 * the app.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is marked cancelled only when the status isn't SAVING, so a save in progress runs
	 * on; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistFile != null)) {
			if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets an in-progress status first, so pollers see LOADING, EXPANDING or SAVING
	 * until the outcome status replaces it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio192216_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Radio192216_PlaylistManager.EXTRA_FILENAME);
				// The default is one day: 86,400 × 1000 = 86,400,000 ms, which fits in an int
				// before widening to long.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000); // Default to 1 day
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
					// Cancellation from the flag, the loader or an expander left from an earlier
					// intent outranks any loaded result.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Radio192216_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast goes out, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader itself reported cancel or failure.
						final Intent broadcast = new Intent();
						broadcast.setAction(Radio192216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
			} else if (Radio192216_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Ids default to 0. Resources.getStringArray throws NotFoundException for an
					// id that doesn't exist, so callers must send all four.
					int filesResId = intent.getIntExtra(Radio192216_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio192216_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio192216_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio192216_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFile = intent.getStringExtra(Radio192216_PlaylistManager.EXTRA_FILENAME);
					// A missing filename yields null, which passes the empty check. Saving then
					// rests on the boolean extra, and savePlaylist rejects the null name with
					// ERROR_SAVING.
					boolean hasSaveToFile = !"".equals(saveToFile) && intent.getBooleanExtra(Radio192216_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander gets the id and name here and the shared fields
								// below, so those values pass from the current playlist into the
								// expansion.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.basePath = playlist.basePath;
									expander.genre = playlist.genre;
									expander.artist = playlist.artist;
									expander.format = playlist.format;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion wins over any
					// built result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Radio192216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Radio192216_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}
						// Save the expanded playlist if requested
						if (hasSaveToFile) {
							this.savePlaylist(expandedPlaylist, saveToFile);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so playlistId is still null in the
					// error broadcast.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (Radio192216_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent
						.getStringExtra(Radio192216_PlaylistManager.EXTRA_FILENAME));
			} else if (Radio192216_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Cancels any running load or expansion as soon as a CANCEL intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a loader or
		// expander the worker is busy with. super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null
				&& Radio192216_PlaylistManager.ACTION_CANCEL.equals(intent
				.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
