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

/**
 * IntentService running LOAD, EXPAND and SAVE actions one at a time on its worker thread; CANCEL
 * is acted on in onStartCommand, on the main thread, so it can interrupt the work in progress.
 */
public class Radio192121_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance; it is shared by LOAD, EXPAND and
	 * SAVE and is read and written from both the main and the worker thread.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the status persisted by setStatus; onDestroy reads this copy from the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	
	/**
	 * Set only by a CANCEL intent and never reset, so once set every later action on this instance
	 * is treated as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio192121_PlaylistManager() {
		super("Radio192121_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/*
	 * Here we create and execute a PlaylistLoader objects to do the loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long t_now = System.currentTimeMillis();
				fileTask.load(
						this, 
						filename);
				if ((fileTask.isCancelled() == false) &&
					(fileTask.hasFailed() == false)) {
					/* the task was *not* cancelled and did *not* fail */
					long age = (t_now - fileTask.timestamp);
					// A maxAgeMillisecs of zero or less disables the age check. Otherwise a
					// negative age (file timestamp in the future) counts as stale, e.g. with a max
					// of 86400000 an age of 90000000 is stale.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						/* fresh playlist */
						p = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						/* playlist was either an old file, created in the future, or
						 * there was a clock error.  we don't want to use it.
						 */
						setStatus(PlaylistStatus.STALE);
					} //if
				} //if
			} //try
			catch (FileNotFoundException fnf) {
				/* swallow */
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} //catch
		} //if
		return(p);
	} //loadPlaylist
	
	/**
	 * Reads the status that setStatus persisted, so other components can query it without a
	 * service instance; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is not a current PlaylistStatus constant, so
				// renaming a constant breaks status values saved earlier.
				ps = PlaylistStatus.valueOf(status);
			} //if
		} //if
		return(ps);
	} //getStatus
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
		return;
	} //setCurrentPlaylist
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename ends up as ERROR_SAVING plus an error
		// broadcast; no file is touched.
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			/* Now, let's save the playlist. */
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(p);
			if (fileTask != null) {
				try {
					fileTask.save(
							this, 
							filename);
					setStatus(PlaylistStatus.SAVED);
					{
						{
							Intent broadcastIntent = new Intent();
							/* Build the rest of intent and send it */
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_SAVED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} //broadcastIntent block
					} //persist block
				} //try
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} //catch
			} //if
		} //if
		return;
	} //savePlaylist
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the status is on disk before any broadcast that
		// follows and static readers see it immediately.
		SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			} //if
		} //if
	} //setStatus
	
	/**
	 * The STATUS extra carries the current status field, so setStatus must be called before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		} //if
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} //if
		sendBroadcast(broadcastIntent);
		return;
	} //broadcastError
	
	static boolean isExpanding(ContextWrapper cw) {
		return(getStatus(cw) == PlaylistStatus.EXPANDING);
	} //isExpanding
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return((ps == PlaylistStatus.LOADING) ||
			   (ps == PlaylistStatus.EXPANDING));
	} //isLoadingOrExpanding

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return((ps == PlaylistStatus.SAVING) ||
			   (ps == PlaylistStatus.EXPANDING));
	} //isSavingOrExpanding

	@Override
	public void onCreate() {
		super.onCreate();
	} //onCreate

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only loads are forced to stop when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING) {
			/* forces termination while loading a playlist */
			if ((fileTask != null) && 
					((fileTask.isRunning() == true) ||
					 (fileTask.isPending() == true))) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} //if
		} //if
		if ((expandTask != null) &&
				((expandTask.isRunning() == true) || (expandTask.isPending() == true))) {
			expandTask.cancel();
		} //if
		super.onDestroy();
	} //onDestroy
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		long maxAgeMillisecs;
		Playlist pl = null;

		if (intent != null) {
			action = intent.getAction();
			// LOAD sets LOADING first so isLoadingOrExpanding reports true for the whole load,
			// including the filename checks.
			if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.LOAD".equals(action)) {
				/* Load a playlist from persistent storage. */
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				maxAgeMillisecs = 
						intent.getLongExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result is used, so a cancelled load never
					// replaces currentPlaylist even if it returned a playlist.
					if ((cancelled == true) ||
							((fileTask != null) && (fileTask.isCancelled() == true)) ||
								((expandTask != null) && (expandTask.isCancelled() == true))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							{
								if (pl != null) {
									Intent broadcastIntent = new Intent();
	
									/* Build the rest of intent and send it */
									broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced only on success, before
									// receivers are told it loaded.
									currentPlaylist = pl;
									broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
									sendBroadcast(broadcastIntent);
								} //if
							}
						} else {
							Intent broadcastIntent = new Intent();

							/* Build the rest of intent and send it */
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left behind (FRESH for a
							// missing playlist is not possible here; STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the task just didn't finish).
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} //if
					} //if
				} //if
			} else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.EXPAND".equals(action)) {
				/* First, expand it.
				 * NOTE: We treat this as loading the playlist.
				 */
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null; 
				// EXPAND works on whatever playlist is current; without one it reports
				// ERROR_EXPANDING with no id.
				Playlist p = currentPlaylist;
				Resources r = null;
				if (p != null) {
					playlistId = p.id;
					// Resource ids default to 0 when an extra is absent, which getStringArray
					// rejects with an exception.
					int fileUrlsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An empty filename disables saving; a null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} //if
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id); /* filename == null */
						return;
					} else if (p != null) {
						r = getResources();
						if (r != null) {
							expandTask = new Playlist.PlaylistExpander(p.id, p.name);
							if (expandTask != null) {
								String[] fileUrls = r.getStringArray(fileUrlsResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copies the playlist metadata so the expanded playlist keeps the
								// header of the current one.
								expandTask.artist = p.artist;
								expandTask.format = p.format;
								expandTask.basePath = p.basePath;
								expandTask.genre = p.genre;
								pl = expandTask.expand(
										fileUrls, 
										titles, 
										descriptions, 
										trackTypes).build();
							} //if
						} //if
					} //if
					if ((expandTask != null) && (expandTask.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); /* filename == null */
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent broadcastIntent = new Intent();

							/* Build the rest of intent and send it */
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the optional save, so
							// savePlaylist writes the expanded version.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcastIntent);
						} //if
						if (saveAfterExpanding == true) {
							savePlaylist(pl, filename);
						} //if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId); /* filename == null */
					} //if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); /* filename == null */
				} //if
			} else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				/* Save a playlist to persistent storage. */
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// SAVE always writes the shared currentPlaylist; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.CANCEL".equals(action)) {
				/* cancelling is handled in onStartCommand() */
			} //if
		} //if
	} //onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because the worker thread is busy with the
		// running action and would only reach CANCEL after it finished.
		if ((intent != null) && ("com.ralronex.narodnamuzika.Radio192121.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (fileTask != null) {
				/* forces termination of file loading */
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} //if
			if (expandTask != null) {
				/* forces termination of expanding process */
				expandTask.cancel();
			} //if
			// The CANCEL intent is still passed to super, so it is also queued and reaches
			// onHandleIntent, where it does nothing.
			stopSelf();
		} //if
		return super.onStartCommand(intent, flags, startId);
	} //onStartCommand

} //class Radio192121_PlaylistManager
