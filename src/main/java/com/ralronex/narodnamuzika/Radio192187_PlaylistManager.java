/*
 * Runs playlist work (load, expand, save) as an IntentService, so each queued intent is handled in
 * turn on one worker thread, while CANCEL is acted on at once in onStartCommand on the main
 * thread. Every step writes its PlaylistStatus both to a field and to SharedPreferences, so the
 * static helpers can report progress to any context without a connection to the service. The
 * shared static currentPlaylist ties the actions together: LOAD sets it, EXPAND needs it and
 * replaces it, and SAVE writes it out. Results go out as broadcasts carrying the filename or
 * playlist id.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192187_PlaylistManager extends IntentService {
	
	/**
	 * Fields below are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader; 
	private volatile PlaylistExpander expander; 
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcasts read their STATUS extra
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set only by a CANCEL intent and never cleared within this service instance.
	 */
	private volatile boolean cancelled; 
	/**
	 * Static, so the playlist outlives a single service instance and other classes in the package
	 * can reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 

	public Radio192187_PlaylistManager() {
		super("Radio192187_PlaylistManager");
	}
	
	/* Radio192187_PlaylistManager currently audio files */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* Radio192187_PlaylistManager currently audio files */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* Radio192187_PlaylistManager status store in a context (soft-singleton) */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match the ones updateStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192187.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf needs the stored string to be exactly a PlaylistStatus constant name, which
		// holds because updateStatus writes status.name().
		if (preferences != null && preferences.contains("STATUS")) loaderStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); // ika vekje ima setirano nekoja vrednost
		return loaderStatus;
	}
	
	/* Radio192187_PlaylistManager status store in a context (soft-singleton) */
	private void updateStatus(PlaylistStatus status) {
		// The field is set before persisting, so a broadcastError that follows reports this value.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192187.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called right after from another
				// component sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh enough, otherwise null with the reason
	 * in status. Example: maxAge 86,400,000 ms and a file stamped 2 hours ago gives age 7,200,000,
	 * so FRESH; 30 hours ago gives STALE. A timestamp in the future (negative age) is also STALE,
	 * and maxAge <= 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves status untouched, still LOADING from
				// onHandleIntent, and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedAge = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					} // if
				} // if
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before writing so onDestroy leaves this loader running during the
			// save.
			updateStatus(PlaylistStatus.SAVING);
			// Replacing loader makes it the target of any cancel from onStartCommand or onDestroy.
			loader = new PlaylistLoader(playlist); 
			if (loader != null) {
				try {
					loader.save(this, filename); 
					updateStatus(PlaylistStatus.SAVED);

					// broadcast za uspesno zacuvan filename i lista
					Intent intent = new Intent();
					intent.setAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent); 				
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING); 
					broadcastError(filename, null); 
				} // try
			} // if
		} // if
	}
	
	/**
	 * Receivers must allow for a missing FILENAME or PLAYLIST_ID, since null values are left out;
	 * every caller here updates status first, so the STATUS extra names the failure.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.ERROR"); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (id != null) intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(intent); 		
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last value written even when no
	 * service instance is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// ako se zacuvuva listata, ne stopiraj go loaderot
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE_MILLISECS extra, a cached playlist older than one day counts as
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flag, a cancelled loader or a cancelled expander turns the outcome
					// into CANCELLED_LOADING even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) { 
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before broadcasting, since the broadcast
								// carries only the filename and receivers fetch the playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent); 
							} // if
						} else {
							Intent broadcastIntent = new Intent();  
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported failure.
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent); 		
						} // if
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} // if
				} // if
			} else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Callers must supply all four resource IDs; the default 0 is no valid
					// resource, and getStringArray would throw Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so with the flag set
					// savePlaylist is called and reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
			        Playlist masterPlaylist = null;
			        // Stops before any resources are read if a CANCEL arrived while this intent
			        // waited in the queue.
			        if (cancelled) {
			        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId); 
						return;
			        } else {
			        	if (basePlaylist != null) {
			        		Resources resources = getResources();
			        		if (resources != null) {
			        			expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
			        			if (expander != null) {
			        				String[] files = resources.getStringArray(filesResourceId);
			        				String[] titles = resources.getStringArray(titlesResourceId);
			        				String[] descriptions = resources.getStringArray(descriptionsResourceId);
			        				String[] trackTypes = resources.getStringArray(trackTypesResourceId);
			        				// The base playlist's metadata is copied to the expander so
			        				// the built master playlist keeps it.
			        				expander.basePath = basePlaylist.basePath;
			        				expander.source = basePlaylist.source;
			        				expander.format = basePlaylist.format;
			        				expander.genre = basePlaylist.genre;
			        				masterPlaylist = expander.expand(files, titles, descriptions, trackTypes).build(); 
			        			} // if
			        		} // if
			        	} // if
			        } // if
		        	// An expander left from an earlier intent can also trigger this.
		        	if (expander != null && expander.isCancelled()) {
		        		updateStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, basePlaylistId); 
		        	} else {
			        	if (masterPlaylist != null) {
			        		updateStatus(PlaylistStatus.EXPANDED);
							if (masterPlaylist != null) {
								Intent broadcastIntent = new Intent(); 
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the base one before the
								// broadcast, which carries only its id.
								currentPlaylist = masterPlaylist;
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", masterPlaylist.id);
								sendBroadcast(broadcastIntent); 
							} // if 
							// Saving runs after the broadcast, so status moves EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							if (saveExpandedPlaylist) savePlaylist(masterPlaylist, filename); 
			        	} else {
			        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId); 
			        	} // if
		        	} // if
				} else {
					// No current playlist, so a LOAD must succeed before EXPAND can work.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if
			} else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING); 
				final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING and
				// broadcasts the error.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			} // if
		} // if
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked here because onStartCommand runs before the intent joins the queue, so
		// cancellation reaches work already in progress; the CANCEL intent still goes to super,
		// and onHandleIntent does nothing with it.
		boolean cancel = intent != null && "com.ralronex.narodnamuzika.Radio192187.PlaylistManager.action.CANCEL".equals(intent.getAction());
		if (cancel) { 
			cancelled = true;
			if (loader != null) loader.state = LoaderState.CANCELLED; 
			if (expander != null) expander.cancel();
			// Stopping leads to onDestroy, which cancels the expander again and the loader unless
			// a save is running.
			stopSelf(); 
		} // if
		return super.onStartCommand(intent, flags, startId);
	}

}
