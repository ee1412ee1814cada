/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast whose action names the result. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static status queries can read
 * it from any context without a reference to the service. A loaded or expanded playlist is kept in
 * the static currentPlaylist, and the expand and save actions work on that playlist, so a load or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand, before it is
 * queued, and it flags the running loader or expander.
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

public class Radio192118_PlaylistManager extends IntentService {
	/**
	 * Holds the last status passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread before and after
	 * loading or expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and save, so that onDestroy and a cancel act on the loader currently
	 * in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across service instances and callers. It holds the last playlist
	 * loaded or expanded, or the one passed to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio192118_PlaylistManager() {
		super("Radio192118_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio192118_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last value written even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192118.PlaylistManager",
				Context.MODE_PRIVATE);
		if( sharedPrefs!=null && sharedPrefs.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return status;
	}

	/**
	 * Sends the ERROR broadcast with the current status field, so setStatus must be called first.
	 * The filename and playlist id extras are added only when they are non-null: load and save
	 * errors pass a filename, and expand errors pass an id.
	 */
	private void broadcastError(String fileName, String playlistID) {
		// broadcast error info
		Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if( fileName!=null )
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        if( playlistID!=null )
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the load finished and its timestamp lies within maxAgeMillis.
	 * Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING if the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader!=null ) {
			try {
				// The time is taken before load(), so the time spent reading the file does not add
				// to the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off, and a timestamp in the
					// future (negative age) counts as stale. For example, with the one-day default
					// of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and no playlist
					// is returned.
					if( maxAgeMillis>0L && (age<0L || age>maxAgeMillis) ) {
						// stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if( playlist==null || fileName==null || "".equals(fileName))
			;
		else {
			boolean ok = false;
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader!=null ) {
				try {
					loader.save(this, fileName);
					ok = true;
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
			if( ok ) {
                setStatus( PlaylistStatus.SAVED );
				// broadcast "saved" event
				Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Returning here skips the shared failure path below.
				return;
            }
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null);
	}

	/*
	 * The status is also persisted in SharedPreferences, so it can be read through getStatus().
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192118.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();  // block until the value is written to persistent storage
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is not marked cancelled, so a write in progress is left
		// to finish. Loads and expansions that are still pending or running are cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && ( expander.isRunning() || expander.isPending() ))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reads FILENAME and an optional MAX_AGE_MILLISECS, which defaults to one day
			// (86,400,000 ms).
			if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (fileName == null || "".equals(fileName)) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel that arrives during
					// the load wins even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null);
					} else if (playlist != null) {
						// broadcast loaded event
						if (playlist != null) {
							Intent bcastIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							currentPlaylist = playlist;
							bcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bcastIntent);
						}
					} else {
						// not loaded = not found, error
						// or stale = timestamp interval expired
						Intent bcastIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						bcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bcastIntent);
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND builds a new playlist from the current one plus four string-array
				// resources whose ids come from the intent, keeping the current playlist's id,
				// name, basePath, format, genre and artist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				Playlist playlistToExpand = getCurrentPlaylist();
				if( playlistToExpand != null ) {
					String playlistID = playlistToExpand.id;
					boolean save = false;
					String fileName = null;

					int expandFilesArrayResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int expandTitlesArrayResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int expandDescrArrayResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int expandTrackTypesArrayResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// SAVE_AFTER_EXPANDING is read only when FILENAME is not the empty string.
					if (!"".equals(fileName)) {
						// save => with filename
						save = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel received before expansion starts ends the request here with
					// CANCELLED_EXPANDING, before any expander is built.
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistToExpand.id);
						return;
					} else if( playlistToExpand==null )
						expandedPlaylist = null;
					else {
						Resources resources = this.getResources();
						if( resources==null ) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							if (expander != null) {
								String[] expandFiles = null;
								String[] expandTitles = null;
								String[] expandDescr = null;
								String[] expandTrackTypes = null;

								expandFiles = resources.getStringArray(expandFilesArrayResId);
								expandTitles = resources.getStringArray(expandTitlesArrayResId);
								expandDescr = resources.getStringArray(expandDescrArrayResId);
								expandTrackTypes = resources.getStringArray(expandTrackTypesArrayResId);

								// copy additional field values from the already loaded playlist
								expander.basePath = playlistToExpand.basePath;
								expander.format = playlistToExpand.format;
								expander.genre = playlistToExpand.genre;
								expander.artist = playlistToExpand.artist;

								expandedPlaylist = expander.expand(expandFiles, expandTitles, expandDescr,
										expandTrackTypes).build();

							} else
								expandedPlaylist = null;
						}
					}
					// Because expander is a field, this check also sees a cancel made by
					// onStartCommand while expand() was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast
							// and before any save, so a later SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bcastIntent);
						}
						// Saving after expansion moves status on to SAVED or ERROR_SAVING and
						// sends its own broadcast after PLAYLIST_EXPANDED.
						if (save)
							savePlaylist(expandedPlaylist, fileName);
					} else  {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent takes intents one by
		// one on the worker, so a queued cancel would only run after the work it is meant to stop.
		// The intent is still passed to super, so it is also queued and reaches the empty CANCEL
		// branch.
		if ( intent != null && "com.ralronex.narodnamuzika.Radio192118.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			// stopSelf asks the system to stop the service, and onDestroy then repeats the
			// cancellation for anything still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
