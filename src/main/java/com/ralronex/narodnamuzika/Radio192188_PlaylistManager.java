/*
 * Loads, expands and saves a playlist on the IntentService worker thread, storing each phase's
 * status in shared preferences and reporting each outcome as a broadcast. onHandleIntent
 * dispatches on the action. A load reads a file and rejects it if it is older than a maximum age.
 * An expand builds a larger playlist from four string-array resources on top of the current one
 * and may save it. A save writes the current playlist to disk. The static currentPlaylist links
 * these actions, so an expand or save needs a prior load or setCurrentPlaylist. Cancels arrive
 * through onStartCommand on the main thread, and onHandleIntent checks for them after the work
 * returns.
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

public class Radio192188_PlaylistManager extends IntentService {

	/**
	 * Assigned on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile; it holds the most recent loader, not only a
	 * running one.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; nothing in this class clears it, so later load or expand
	 * intents handled by the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it to report why an action ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service, which stops once its queue is empty; expand
	 * and save both read it.
	 */
	private static Playlist currentPlaylist;

	public Radio192188_PlaylistManager() {
        super("Radio192188_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander while onHandleIntent is still blocked in it on the worker thread.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (null != loader) {
					loader.state = LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// The cancel intent still goes to super below and is queued, but onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// stop any loader or expander that is still at work
		if (status!=PlaylistStatus.SAVING  &&  null!=loader &&
				(loader.isRunning() || loader.isPending()))
		{
			// While status is SAVING the loader is left alone, since during a save it is the
			// writer of the playlist.
			loader.state = LoaderState.CANCELLED;
		}
		if (null!=expander &&  (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when the preference was never written; in this class only setStatus writes
	 * the key, always as an enum name, so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus chartStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences chartState = context.getSharedPreferences(PREFS_PLAYLIST,
				Context.MODE_PRIVATE);
		if (null != chartState  &&  chartState.contains(PREF_STATUS)) {
			chartStatus = PlaylistStatus.valueOf(
					chartState.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return chartStatus;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus chartStatus = readStatus(context);
		return (chartStatus==PlaylistStatus.LOADING  ||  chartStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus chartStatus = readStatus(context);
		return (chartStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus chartStatus = readStatus(context);
		return (chartStatus==PlaylistStatus.SAVING  ||  chartStatus==PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; each outcome is stored with
	 * setStatus before its broadcast is sent, so listeners that call readStatus see the matching
	 * phase.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading returns because a cancel can arrive while load blocks; any
				// cancel flag turns the result into CANCELLED_LOADING, even if a playlist was
				// read.
				if (cancelled  ||  null!=loader && loader.isCancelled()  || null!=expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null != playlist) {

					if (null != playlist) {
						Intent loadedEvent = new Intent();
						loadedEvent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						// Publishing it as the current playlist is what lets a later expand or
						// save act on it.
						currentPlaylist = playlist;
						loadedEvent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedEvent);
					}

				} else {

					// The status extra carries the reason set by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING; after a cancelled or failed load it is still
					// LOADING.
					Intent notLoadedEvent = new Intent();
					notLoadedEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedEvent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedEvent.putExtra(EXTRA_STATUS, status.name());
					notLoadedEvent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoadedEvent);

				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist the last load, set or expand published.
				Playlist baseline = currentPlaylist;
				if (null == baseline) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// All four extras must name string-array resources; the default 0 is passed
				// straight to getStringArray.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_REF, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_REF, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_REF, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_REF, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				Playlist expanded = null;
				// An empty filename turns saving off here, but a missing one still reaches
				// savePlaylist, which reports ERROR_SAVING: with no filename extra and the flag
				// true, an expanded broadcast is followed by an error broadcast.
				boolean toBeSaved = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseline.id);
					return;
				} else if (null != baseline) {
					Resources resources = getResources();
					if (null != resources) {
						// Stored in the field before expand runs, so a cancel from onStartCommand
						// can reach it mid-expansion.
						expander = new PlaylistExpander(baseline.id, baseline.name);
						if (null != expander) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// Copies the baseline's metadata so the expanded playlist keeps its
							// base path, format, genre and artist.
							expander.basePath = baseline.basePath;
							expander.format = baseline.format;
							expander.genre = baseline.genre;
							expander.artist = baseline.artist;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion wins over any result, and currentPlaylist keeps the
				// baseline.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseline.id);
				}
				else
				if (null != expanded)  {
					setStatus(PlaylistStatus.EXPANDED);

					if (null != expanded) {
						Intent expandedEvent = new Intent();
						expandedEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedEvent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedEvent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(expandedEvent);
					}

					// Saving starts after the expanded broadcast, so listeners see EXPANDED before
					// SAVING and then SAVED.
					if (toBeSaved) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseline.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; each null return leaves its
	 * reason in status, except a cancelled or failed load, which keeps LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (null == loader) {
			return null;
		}

		try {
			// Taken before the load, so the time spent loading lowers the computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long age = now - loader.timestamp;
			// A max age of zero or less turns the check off; otherwise a future timestamp or one
			// past the limit is stale: with the one-day default, a file stamped 25 hours earlier
			// has age 90000000, above 86400000, so it is STALE.
			if (maxAgeMillis>0  &&  (age<0 || age>maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass, so
			// a missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return playlist;
	}

	private  void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a missing or empty filename fails with ERROR_SAVING before any I/O.
		if (null == playlist || null==filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see this writer and, while status is SAVING,
		// leave it running.
		loader = new PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent savedEvent = new Intent();
			savedEvent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedEvent.addCategory(Intent.CATEGORY_DEFAULT);
			savedEvent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(savedEvent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences chartState = getSharedPreferences(PREFS_PLAYLIST,
				Context.MODE_PRIVATE);
		if (null != chartState) {
			SharedPreferences.Editor chartStateEditor = chartState.edit();
			if (null != chartStateEditor) {
				chartStateEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				chartStateEditor.commit();
			}
		}
	}

	/**
	 * The uri parameter holds a playlist id and is sent under EXTRA_PLAYLIST_ID; either argument
	 * may be null and is then left out.
	 */
	private void broadcastError(String filename, String uri) {
		Intent errorEvent = new Intent();
		errorEvent.setAction(BROADCAST_ERROR);
		errorEvent.addCategory(Intent.CATEGORY_DEFAULT);
		errorEvent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorEvent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != uri) {
			errorEvent.putExtra(EXTRA_PLAYLIST_ID, uri);
		}
		sendBroadcast(errorEvent);
	}

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREFS_PLAYLIST = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Actions handled in onHandleIntent, except CANCEL, which is acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.action.CANCEL";

	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT; ERROR carries the status name and, when known,
	 * the filename or playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192188.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESOURCE_REF = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_REF = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_REF = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_REF = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
