/*
 * Runs playlist work on a background worker thread: it loads a saved playlist, expands the current
 * one from string-array resources, and saves it. Each job is chosen by the LOAD, EXPAND, SAVE or
 * CANCEL action of the incoming intent. Every step records a PlaylistStatus in a field and in
 * private shared preferences, so the static readStatus helpers can report progress to other
 * components. Results go out as broadcasts that carry the file name or playlist id. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist call must come first.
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

public class Radio192117_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, EXPAND
	 * and SAVE read it, and other callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and cleared nowhere here, so once set it also stops any later
	 * LOAD or EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Radio192117_PlaylistManager() {
		super("Radio192117_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its age is
	 * within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status as it was if the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load is
		// still running.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// The age is measured from the moment before loading starts.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					long playlistAge = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. With one day
					// (86,400,000 ms) and a timestamp 25 hours old, the age is 90,000,000, which
					// gives STALE. A timestamp in the future gives a negative age, which is also
					// treated as stale.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context even when no
	 * service instance exists. It returns UNKNOWN when nothing is stored, and valueOf throws if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192117.PlaylistManager", Context.MODE_PRIVATE);

		if (mPrefs != null && mPrefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
	 * the status moves from SAVING to SAVED, with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
	 * on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field here also matters to onDestroy, which does not cancel the loader
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences mPrefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192117.PlaylistManager", Context.MODE_PRIVATE);

		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();

			if (mEditor != null) {
				mEditor.putString("STATUS", newStatus.name());
				mEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must be called before this; file name
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks use the persisted status, so they report the last status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	/**
	 * A running save is left to finish, while any pending or running load is marked cancelled; the
	 * expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		// cancel running tasks
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
			
	/**
	 * Intents are handled one at a time on the worker thread, in the order they arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// When the intent gives no max age, the one-day default of 86,400,000 ms applies.
				final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded before
					// a cancel is still thrown away.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
								this.sendBroadcast(broadcastIntent);
							} 
						} else {
							// Reports the current status without broadcastError()
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader reported failure.
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a current playlist, the job ends below with ERROR_EXPANDING and an error
				// broadcast that has no id.
				Playlist origPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if (origPlaylist != null) {

					final String playlistId = origPlaylist.id;
					// Each resource id defaults to 0, which is not a valid resource, so
					// getStringArray throws unless all four are given.
					final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off, but a null name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) 
							&& intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resources are read, so a cancel that is already set skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId); 
								
								// The expanded playlist keeps the original's base path, format,
								// genre and artist; its id and name come through the constructor.
								expander.basePath = origPlaylist.basePath;
								expander.format = origPlaylist.format;
								expander.genre = origPlaylist.genre;
								expander.artist = origPlaylist.artist;
								newPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// As in LOAD, cancellation wins over any playlist the expander built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						} 

						// Saving follows the EXPANDED broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileName);
			} else if ("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.action.CANCEL".equals(action)){
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can reach the work
	 * already running. The CANCEL intent is still passed to super and queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192117.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				// Comes after the flags are set, so when onDestroy runs it sees them already
				// cancelled.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
