/*
 * Runs playlist work (load from file, expand from resource arrays, save to file) one request at a
 * time on an IntentService worker thread, and keeps the result in a static currentPlaylist that
 * other components read through the static accessors. Every step records its status both in the
 * volatile status field and in private SharedPreferences under "STATUS", so readStatus and the is*
 * helpers can query it from any context. Results go out as broadcasts in the default category.
 * EXPAND needs currentPlaylist to be set already, by a prior LOAD or setCurrentPlaylist, and can
 * end in a save. CANCEL is acted on in onStartCommand, which flags the running loader or expander
 * and stops the service.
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

public class Radio192100_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance, since IntentService stops itself once its queue
	 * is empty; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile for the worker to see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so onStartCommand and onDestroy can reach whichever loader
	 * is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and PLAYLIST_NOT_LOADED send its name
	 * as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio192100_PlaylistManager() {
		super("Radio192100_PlaylistManager");
	}

	/* Worker thread methods. */
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the load neither failed nor was cancelled and the file is
		// fresh; otherwise it returns null, and status stays as the caller left it (LOADING) or
		// becomes STALE, NOT_FOUND or ERROR_LOADING.
		long fileAge;
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		long now;
		if (loader!=null)
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with the one-day default: maxAge 86400000 and a timestamp two days
					// old give fileAge 172800000 > maxAge, so the file is STALE and null is
					// returned; a maxAge of 0 or less skips the check.
					fileAge = now - loader.timestamp;
					// A playlist older than maxAge, or dated in the future, is stale
					if (maxAge>0L && (fileAge<0L || fileAge>maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// onHandleIntent reports this as PLAYLIST_NOT_LOADED with STATUS NOT_FOUND rather
				// than as an error broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}
	
	/**
	 * On success it returns early after the PLAYLIST_SAVED broadcast; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader == null)
					return;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Receivers tell the failure apart by the STATUS extra, so setStatus must run before this
	 * call; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/* Status and playlist accessors. */

	static Playlist getCurrentPlaylist() {
		return Radio192100_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Each of these helpers reads the persisted status rather than the field, so they work from an
	 * activity's context while the service runs.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving as well as loading.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the same preferences file that setStatus writes and returns UNKNOWN if nothing was
	 * stored yet; Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref;
		
		sharedPref = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192100.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref!=null && sharedPref.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio192100_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPref;
		SharedPreferences.Editor editor;
		
		this.status = status;
		sharedPref = getSharedPreferences("com.ralronex.narodnamuzika.Radio192100.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref!=null) {
			editor = sharedPref.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/* Lifecycle and component methods. */

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Handles one intent at a time on the worker thread; statuses move from LOADING, EXPANDING or
	 * SAVING to a final state followed by a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Intent result;
		Playlist lastPlaylist;
		Resources resources;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Playlist expandedPlaylist;

		long maxAge;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		String expandedPlaylistId;
		boolean saveAfterExpanding;
		
		if (intent == null)
			return;
		action = intent.getAction();
		if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Without the MAX_AGE extra a file older than one day counts as stale.
			maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				lastPlaylist = loadPlaylist(filename, maxAge);
				// Checks the service-wide flag and both workers' own cancel state; the expander
				// here can only be one left over from an earlier EXPAND in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (lastPlaylist != null) {
						if (lastPlaylist != null) {
							result = new Intent();
							result.setAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							Radio192100_PlaylistManager.currentPlaylist = lastPlaylist;
							result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					} else {
						result = new Intent();
						result.setAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure.
						result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
				}
			}
		} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			expandedPlaylist = null;
			expandedPlaylistId = null;
			saveAfterExpanding = false;
			
			if (Radio192100_PlaylistManager.currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// The id is captured now so that the cancel and error broadcasts below can name
				// the playlist that was being expanded.
				expandedPlaylistId = Radio192100_PlaylistManager.currentPlaylist.id;
				// A missing resource id extra gives 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saving is only considered for a non-empty filename; a null filename still reads
				// the flag, because "".equals(null) is false, and savePlaylist then rejects it
				// with ERROR_SAVING.
				if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, Radio192100_PlaylistManager.currentPlaylist.id);
					return;
				} else if (Radio192100_PlaylistManager.currentPlaylist!=null && (resources = getResources()) != null) {
					// The expander copies identity and metadata from the current playlist and
					// builds a new playlist from the four resource arrays, read as parallel lists.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander!=null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.format = currentPlaylist.format;
						expander.basePath = currentPlaylist.basePath;
						expander.genre = currentPlaylist.genre;
						expander.artist = currentPlaylist.artist;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				} else if (expandedPlaylist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist!=null) {
						result = new Intent();
						result.setAction("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before receivers are told
						// its id.
						Radio192100_PlaylistManager.currentPlaylist = expandedPlaylist;
						result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(result);						
					}
					// The save runs after the EXPANDED broadcast, so status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			}
		} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Radio192100_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		} else if ("com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.CANCEL".equals(action)) {
			// By the time a queued CANCEL reaches the worker, onStartCommand has already acted on
			// it.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here so it is not queued behind running work
		if (intent!=null && "com.ralronex.narodnamuzika.Radio192100.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The running loader is marked cancelled by setting its state directly, the expander
			// gets cancel(), and stopSelf ends the service once the current work returns.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// super still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for a save in progress is left running; otherwise a pending or running
		// loader or expander is cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
}
