/*
 * Runs playlist loading, expansion and saving as work queued on the IntentService worker thread,
 * one intent at a time, and reports each outcome through a broadcast. These steps share the static
 * current playlist. A successful load or expansion replaces it, while expand and save read it, so
 * they only have something to work on after a load or a call to setCurrentPlaylist. Progress is
 * kept in a volatile field and also in private shared preferences, so the static query methods can
 * read it through any context without a service instance. A cancel intent is caught in
 * onStartCommand on the main thread, ahead of the queue, and sets flags that the worker checks
 * between steps.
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

public class Radio192160_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file; the status is stored there under the key "STATUS" as
	 * an enum constant name.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager";
	
	/**
	 * Request actions: CANCEL is acted on in onStartCommand, the other three in onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, all sent with CATEGORY_DEFAULT. LOADED carries the filename, EXPANDED the
	 * playlist id and SAVED the filename. NOT_LOADED and ERROR carry the status name plus
	 * whichever of filename and id is known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192160.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys used both on incoming requests and on outgoing broadcasts (FILENAME, STATUS,
	 * PLAYLIST_ID).
	 */
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it is shared by every instance and thread; the worker writes it after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Replaced on each loadPlaylist or savePlaylist call; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker assigns it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value setStatus writes to preferences; broadcastError and onDestroy read this
	 * copy rather than the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared in this instance, so each later intent handled by
	 * the same instance also sees it.
	 */
	private volatile boolean cancelled;

	public Radio192160_PlaylistManager() {
		super("Radio192160_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each of these checks calls getStatus, so it re-reads preferences every time.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * See {@link Service#onCreate()}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * See {@link Service#onDestroy()}
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a running or pending loader
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * See {@link Service#onStartCommand(Intent, int, int)}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// is busy with. Every intent still goes to super, which queues it; a cancel matches no
		// action in onHandleIntent and does nothing there.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// A cancel was requested: flag the queued actions as cancelled and stop anything in progress
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even if other intents are queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * See {@link IntentService#onHandleIntent(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					
					// Cancellation wins over a result: a playlist that did load is dropped if any
					// cancel flag is set by now.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the current playlist before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see it; status stays FRESH, as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// Status here holds the reason set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING). It is still LOADING when the loader reported failure
						// without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The seed is read once; a later change to currentPlaylist does not affect this
				// expansion.
				Playlist playlist = null, seedPlaylist = currentPlaylist;
				if (seedPlaylist != null) {
					final String playlistId = seedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveOnExpansion = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This only catches a cancel that has already arrived; one that arrives during
					// expand() is caught through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// A new expander for each request takes the seed's id and name, then
							// its basePath, format, artist and genre.
							expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
								if (expander != null) {
									final String[] audioFiles = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.basePath = seedPlaylist.basePath;
									expander.format = seedPlaylist.format;
									expander.artist = seedPlaylist.artist;
									expander.genre = seedPlaylist.genre;
									
									// The four arrays are passed in parallel, and build() yields
									// the new playlist.
									playlist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
								}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves status on to SAVED
						// or ERROR_SAVING, with its own broadcast.
						if (saveOnExpansion) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {// seedPlaylist is null
					// With no seed there is nothing to expand, so the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * @return null if the Playlist could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		// Returns a playlist only when the file loads, is neither cancelled nor failed, and is
		// young enough; status records which case applied.
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the load, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long fileTimestamp = store.timestamp;
					final long ageMilliseconds = now - fileTimestamp;
					
					// Example: with a limit of 86,400,000 ms (one day) and a file written
					// 90,000,000 ms ago, the age is over the limit, so the result is STALE and
					// null. A future timestamp (negative age) also counts as stale, and a limit of
					// 0 or less turns the check off.
					if (maxAgeMilliseconds > 0
						&& (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist under the given filename and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved; onDestroy leaves it running while
			// status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					// Returning here skips the error reporting at the end.
					return;
				} catch (IOException e) {
					// After the trace the method falls through to ERROR_SAVING and the error
					// broadcast.
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included. Filename and id are added only when known, so
		// receivers must treat both as optional.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
