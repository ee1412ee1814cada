/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and keeps the resulting playlist in a static field that other components read through
 * getLoadedPlaylist or replace through setLoadedPlaylist. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences under "STATUS", so readStatus and the is*
 * helpers can poll progress from outside. Results go out as broadcasts carrying filename, status
 * or playlist-id extras. A CANCEL intent is acted on in onStartCommand, which marks the running
 * loader or expander cancelled, and onHandleIntent then reports the cancellation. EXPAND and SAVE
 * act on the static playlist, so a load or setLoadedPlaylist must come first.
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

public class Radio192054_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance, because an IntentService stops once
	 * its queue empties. It is replaced only by a successful load, a successful expand, or
	 * setLoadedPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError reads this for its STATUS extra, so setStatus must run before broadcastError
	 * for the broadcast to carry the new state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	static Playlist getLoadedPlaylist() {
		return Radio192054_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and its timestamp is
	 * fresh; otherwise it returns null. A maxAgeMillis of zero or less turns off the age check.
	 * Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms old gives an
	 * age above the limit, so the status becomes STALE and the result is null. A timestamp in the
	 * future gives a negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader reads no playlist, and the status stays LOADING.
				if (!playlistLoader.isCancelled()) {
					// On a failed load no status is set here, so the LOADING status set by the
					// caller remains.
					if (!playlistLoader.hasFailed()) {
						long age = now - playlistLoader.timestamp;
						boolean stale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
						if (!stale) {
							playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else
							setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. The stored value comes from name() in
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192054.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio192054_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save ends with a PLAYLIST_SAVED broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this one already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192054.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the stored status, so they report the last value any instance wrote
	 * rather than checking a live service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}
	
	public Radio192054_PlaylistManager() {
		super("Radio192054_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while a save is in progress, so the write can finish. A pending or
	 * running expander is always cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}	
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than one day count as stale.
				long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancelled loader counts along with the cancel flag and a cancelled expander.
					boolean wasCancelled = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers
							// calling getLoadedPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// The STATUS extra can be STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported a failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist loaded or set beforehand, this request ends with
				// ERROR_EXPANDING and a broadcast that has neither filename nor id.
				final Playlist playlist = Radio192054_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistID = playlist.id;
					// All four ids default to 0, so the caller must supply valid string-array
					// resource ids for the lookups below.
					final int filesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesID = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// The service-wide cancel flag is checked once, before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String [] plsFiles = resources.getStringArray(filesID);
								String [] plsTitles = resources.getStringArray(titlesID);
								String [] plsDescriptions = resources.getStringArray(descriptionsID);
								String [] plsTrackTypes = resources.getStringArray(trackTypesID);
								// The expander copies basePath, format, genre and artist from the
								// current playlist, so the expanded playlist keeps them.
								playlistExpander.basePath = playlist.basePath;
								playlistExpander.format = playlist.format;
								playlistExpander.genre = playlist.genre;
								playlistExpander.artist = playlist.artist;
								expanded = playlistExpander.expand(plsFiles, plsTitles, plsDescriptions, plsTrackTypes).build();
							}
						}
					}
					// Only the expander's own cancelled state is tested at this point.
					boolean wasCancelled = (playlistExpander != null && playlistExpander.isCancelled());
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						if (save) {
							// The save runs within the same request, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held in the static field.
				savePlaylist(Radio192054_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Cancelling is done here because onStartCommand runs on the main thread as soon as the intent
	 * arrives, while onHandleIntent would reach the CANCEL intent only after the current request
	 * finishes. super still queues the intent, which then has no effect.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ralronex.narodnamuzika.Radio192054.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
