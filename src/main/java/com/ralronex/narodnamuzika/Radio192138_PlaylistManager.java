/*
 * Runs playlist work on a background worker thread, one queued intent at a time, chosen by the
 * intent's action: LOAD reads a playlist file and checks its age, EXPAND builds a fuller playlist
 * from four string-array resources, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can poll it through the
 * static readStatus helpers even when the service is not running. Loaded or expanded playlists are
 * shared through the static currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD,
 * EXPAND or setCurrentPlaylist left there. Results go out as broadcasts carrying filename,
 * playlist ID or status extras. CANCEL is acted on in onStartCommand on the main thread, which
 * sets a volatile flag and cancels the running loader or expander for the worker to notice.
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

public class Radio192138_PlaylistManager extends IntentService {
	/* not-sticky service */
	
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status set; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can reach and cancel the loader or expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * starting.
	 */
	private volatile boolean cancelled;

	public Radio192138_PlaylistManager() {
		super("Radio192138_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * young enough; otherwise it returns null. Status is STALE, NOT_FOUND or ERROR_LOADING for
	 * those cases, or is left as the caller set it when the loader reports cancel or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null ) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// load began, not from when it ended.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
					long lastModifiedMillis = playlistFile.timestamp;
					long millisecsSinceFileModified = currentTimeMillis - lastModifiedMillis;
					// With the default one-day limit of 86400000 ms, a file modified two days ago
					// gives 172800000 > 86400000, so it is STALE. A timestamp in the future gives
					// a negative age, which is also STALE. A limit of 0 or less skips the check.
					if ( maxAgeMilliseconds > 0L && (millisecsSinceFileModified < 0L || millisecsSinceFileModified > maxAgeMilliseconds) )
						setStatus( PlaylistStatus.STALE );
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch ( FileNotFoundException fnfe ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any context can query it. It returns UNKNOWN when nothing has
	 * been stored yet. The preference file name and key must match those used by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs =
			context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192138.PlaylistManager", Context.MODE_PRIVATE);
		if ( playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS") ) {
			status =
				PlaylistStatus.valueOf(
					playlistManagerPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )
				);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns early. Bad arguments or an IOException fall
	 * through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if ( currentPlaylist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader( currentPlaylist );
			if ( playlistFile == null )
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPrefs =
				getSharedPreferences(
					"com.ralronex.narodnamuzika.Radio192138.PlaylistManager", Context.MODE_PRIVATE);
			if ( playlistManagerPrefs != null ) {
				SharedPreferences.Editor editor = playlistManagerPrefs.edit();
				if ( editor != null ) {
					editor.putString( "STATUS", status.name() );
					editor.commit();
				}
			}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the failure status before
	 * calling this; the filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
			status.name());
		if ( filename != null )
			broadcastIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
				filename);
		if ( playlistID != null )
			broadcastIntent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other predicates, this reads the persisted status rather than the field, so it
	 * works from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is cancelled only when no save is in progress, so a save is not cut short when
	 * the service is destroyed; a running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING &&
				playlistFile != null ) {
			if ( playlistFile.isPending() ||
					playlistFile.isRunning() )
				/* currently loading playlist file: cancel */
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null ) {
			if ( playlistExpander.isPending() ||
					playlistExpander.isRunning() )
				/* currently expanding playlist file: cancel */
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if ( workIntent != null ) {
			String action = workIntent.getAction();
			if ( "com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.LOAD".
					equals(action) ) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				/* maxAgeMilliseconds <= 0 means don't care how old */
				long maxAgeMilliseconds = workIntent.getLongExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if ( filename != null &&
						!"".equals(filename) ) {
					Playlist playlist =
						loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if ( cancelled ||
							( playlistFile != null &&
								playlistFile.isCancelled() ) ||
							( playlistExpander != null &&
								playlistExpander.isCancelled() ) ) {
						/* cancelled */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( playlist != null ) {
								if ( playlist != null ) {
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(
										"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
									/* remember loaded playlist */
									currentPlaylist = playlist;
									broadcastIntent.putExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
										filename);
									sendBroadcast(broadcastIntent);
								}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
			} else if ( "com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.EXPAND".
					equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on an already-current playlist, so a LOAD or
				// setCurrentPlaylist must come first; otherwise the last else branch reports
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if ( playlist != null ) {
					String playlistID = ( playlist != null ) ?
						playlist.id
						: null;
					// The four resource IDs are passed to expand in the order files, titles,
					// descriptions, track types.
					int filesResID = workIntent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = workIntent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = workIntent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = workIntent.getIntExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false, but
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAgain =
						!"".equals(filename) && workIntent.getBooleanExtra(
								"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A CANCEL received before expansion starts ends the intent here without
					// touching currentPlaylist.
					if ( cancelled ) {
						/* cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (playlist != null) ? playlist.id : null );
						return;
					} else if ( playlist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if ( playlistExpander != null ) {
								String[] filesArray =
									resources.getStringArray(filesResID);
								String[] titlesArray =
									resources.getStringArray(titlesResID);
								String[] descriptionsArray =
									resources.getStringArray(descriptionsResID);
								String[] trackTypesArray =
									resources.getStringArray(trackTypesResID);
								// Copies the source playlist's shared metadata onto the expander
								// so the built playlist keeps it.
								playlistExpander.basePath = playlist.basePath;
								playlistExpander.format = playlist.format;
								playlistExpander.artist = playlist.artist;
								playlistExpander.genre = playlist.genre;
								expandedPlaylist =
									playlistExpander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
											.build();
							}
						}
					}
					// Checked after expand returns, because a CANCEL can stop the expander midway
					// and leave a partial or null result.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						/* cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if ( expandedPlaylist != null ) {
							setStatus(PlaylistStatus.EXPANDED);
							if ( expandedPlaylist != null ) {
										Intent broadcastIntent = new Intent();
										broadcastIntent.setAction(
											"com.ralronex.narodnamuzika.Radio192138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(
											Intent.CATEGORY_DEFAULT);
										/* only remember non-null playlist */
										currentPlaylist = expandedPlaylist;
										broadcastIntent.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
										sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast; it moves the status on
							// to SAVED or ERROR_SAVING and sends its own broadcast.
							if ( saveAgain )
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError( null, playlistID );
						}
					}
				} else {
					// No playlist was current, so the error carries neither a filename nor a
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			} else if ( "com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.SAVE".
					equals(action) ) {
				// savePlaylist sets SAVING again only when its arguments are valid; setting it
				// here covers the invalid case before it turns into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra(
					"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				/* IntentService automatically calls stopSelf() when it's done */
			} else if ( "com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.CANCEL".
					equals(action) ) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			if ( "com.ralronex.narodnamuzika.Radio192138.PlaylistManager.action.CANCEL".
					equals( intent.getAction() ) ) {
				cancelled = true;
				if ( playlistFile != null )
					/* currently loading playlist file: cancel */
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( playlistExpander != null )
					/* currently expanding playlist file: cancel */
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
