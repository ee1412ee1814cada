/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Every step sets a PlaylistStatus that is kept in a
 * field and also committed to SharedPreferences, so the static getStatus and
 * isLoading/isExpanding/isSaving helpers can read it from any ContextWrapper. A successful LOAD or
 * EXPAND stores its result in the static currentPlaylist. EXPAND and SAVE then work on that stored
 * playlist, so a LOAD has to succeed before EXPAND can do anything. A CANCEL is handled in
 * onStartCommand on the main thread, before it is queued: it sets flags and cancels the current
 * loader or expander, and onHandleIntent checks these.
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

public class Radio192232_PlaylistManager extends IntentService {

	////////////////////////////////////////////////////////////////
	// PACKAGE CONSTANTS
	////////////////////////////////////////////////////////////////
	static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions are all sent with CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED carry
	 * EXTRA_STATUS, the status name at the moment of failure, plus the filename or playlist id
	 * when one is known.
	 */
	static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys for request intents. The four *_RES_ID extras pick the string arrays used by
	 * EXPAND, and a missing MAX_AGE_MILLISECS defaults to one day in onHandleIntent.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	////////////////////////////////////////////////////////////////
	// PRIVATE CONSTANTS
	////////////////////////////////////////////////////////////////
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * SharedPreferences file and key where setStatus writes the status as its enum name. getStatus
	 * reads it back with valueOf, so only PlaylistStatus constant names may be stored there.
	 */
	private static final String PREFS_TAG = "com.ralronex.narodnamuzika.Radio192232.PlaylistManager";

	////////////////////////////////////////////////////////////////
	// PRIVATE SINGLETON FIELDS
	////////////////////////////////////////////////////////////////
	private static Playlist currentPlaylist;

	////////////////////////////////////////////////////////////////
	// PRIVATE FIELDS
	////////////////////////////////////////////////////////////////
	private volatile boolean cancelRequested;
	/**
	 * The worker thread writes these fields, while onStartCommand and onDestroy read or change
	 * them on the main thread, so they are volatile. loader and expander hold the most recent
	 * instance so that a cancel can reach the work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	////////////////////////////////////////////////////////////////
	// PUBLIC CONSTRUCTORS
	////////////////////////////////////////////////////////////////
	public Radio192232_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Radio192232_PlaylistManager");
	}

	////////////////////////////////////////////////////////////////
	// PACKAGE METHODS
	////////////////////////////////////////////////////////////////
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives any single service instance. It stays null until
		// setCurrentPlaylist is called or a LOAD or EXPAND succeeds.
		return currentPlaylist;
	}

	////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist( String playlistFilename, long maxAgeMillis ) {
		Playlist playlist = null;

		try {
			loader = new Playlist.PlaylistLoader();
			if ( loader != null ) {
				// The time is captured before load(), so the time spent reading the file does not
				// add to the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load( this, playlistFilename );
				// If the loader was cancelled or failed without throwing, status stays LOADING and
				// null is returned; onHandleIntent's cancel check or its NOT_LOADED broadcast then
				// reports it.
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// If the playlist was loaded successfully and is recent enough, read it.
					long loadAgeMillis = currentTimeMillis - loader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. For example, with
					// maxAge 86,400,000 and a timestamp two days old, loadAge is 172,800,000,
					// which is more than maxAge, so the result is STALE and null. A timestamp in
					// the future gives a negative age and is also treated as STALE.
					if ( maxAgeMillis > 0 && ( loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis ) ) {
						// Playlist is too old to use.
						setStatus( PlaylistStatus.STALE );
					} else {
						// Playlist loaded successfully and is fresh enough for use.
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
		} catch ( FileNotFoundException e ) {
			// Playlist file could not be found.
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			// Playlist file could not be read.
			e.printStackTrace();
			// FileNotFoundException is a subclass of IOException, so the catch above must come
			// first; it maps missing files to NOT_FOUND, and this one maps all other read errors.
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return playlist;
	}

	/**
	 * Returns the last persisted status, even from a context where the service is not running. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( PREFS_TAG, Context.MODE_PRIVATE );
		if ( settings != null ) {
			if ( settings.contains( PREFS_STATUS_KEY ) ) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf( settings.getString( PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
	 * null playlist, a null or empty name, or an IOException each lead to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String playlistFilename ) {
		if ( playlist == null || playlistFilename == null || "".equals( playlistFilename ) ) {
			// Save error is indicated by simply setting status to ERROR_SAVING
			// and broadcasting an error.
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFilename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader != null ) {
			try {
				loader.save( this, playlistFilename );
				setStatus( PlaylistStatus.SAVED );

				// Broadcast playlist save intent.
				Intent saveIntent = new Intent();
				saveIntent.setAction( BROADCAST_PLAYLIST_SAVED );
				saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
				saveIntent.putExtra( EXTRA_FILENAME, playlistFilename );
				sendBroadcast( saveIntent );

				// Returning here skips the ERROR_SAVING handling at the end of the method.
				return;
			} catch ( IOException e ) {
				// Playlist file could not be written. Save error will be broadcast.
				e.printStackTrace();
			}
		} else {
			return;
		}

		// Save error is indicated by simply setting status to ERROR_SAVING
		// and broadcasting an error.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( playlistFilename, null );
	}

	/**
	 * commit() writes synchronously on the calling thread, so getStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus( PlaylistStatus state ) {
		status = state;

		SharedPreferences settings = getSharedPreferences( PREFS_TAG, Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( PREFS_STATUS_KEY, state.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError( String playlistFilename, String playlistId ) {
		// Broadcast playlist error intent.
		Intent errorIntent = new Intent();
		errorIntent.setAction( BROADCAST_ERROR );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( playlistFilename != null ) {
			errorIntent.putExtra( EXTRA_FILENAME, playlistFilename );
		}
		if ( playlistId != null ) {
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( errorIntent );
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while loaders that are still loading get
		// cancelled. A running or pending expander is always cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// DAY_IN_MILLIS is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

				// Attempt to load the playlist file.
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and never reaches
				// loadPlaylist.
				if ( filename != null && !"".equals( filename ) ) {
					playlist = loadPlaylist( filename, maxAgeMillis );
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				// If the service, the loader or the expander has been cancelled,
				// report the cancellation and exit.
				if ( cancelRequested
						|| ( loader != null && loader.isCancelled() )
						|| ( expander != null && expander.isCancelled() ) ) {
					// A cancel wins even if loadPlaylist returned a playlist, and currentPlaylist
					// is left unchanged.
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}

				// If the playlist file could not be loaded, broadcast the error intent.
				if ( playlist == null ) {
					// Broadcast playlist load failure intent.
					Intent errorIntent = new Intent();
					// EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without an exception.
					errorIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
					errorIntent.putExtra( EXTRA_STATUS, status.name() );
					errorIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( errorIntent );
					return;
				}

				// Broadcast playlist loaded intent.
				if ( playlist != null ) {
					Intent loadIntent = new Intent();
					loadIntent.setAction( BROADCAST_PLAYLIST_LOADED );
					loadIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// currentPlaylist is replaced before the broadcast goes out, so receivers that
					// call getCurrentPlaylist get the new playlist. The status stays FRESH.
					Radio192232_PlaylistManager.setCurrentPlaylist( playlist );
					loadIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( loadIntent );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				// EXPAND uses currentPlaylist as a template, taking its id, name and top-level
				// fields. Its tracks come from four string-array resources, which are passed to
				// the expander together.
				setStatus( PlaylistStatus.EXPANDING );

				Playlist emptyPlaylist = Radio192232_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				Resources resources = null;
				String playlistId = null;
				String[] fileNames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if ( emptyPlaylist != null ) {
					playlistId = emptyPlaylist.id;

					filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A save follows only if the flag is true and the filename is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false );

					if ( cancelRequested ) {
						// If the service has been cancelled, bail.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					} else if ( emptyPlaylist != null ) {
						resources = getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistExpander(
									emptyPlaylist.id, emptyPlaylist.name );
							if ( expander != null ) {
								// Each resource id must name a string array. Any id left out of
								// the intent defaults to 0.
								fileNames = resources.getStringArray( filesResId );
								titles = resources.getStringArray( titlesResId );
								descriptions = resources.getStringArray( descriptionsResId );
								trackTypes = resources.getStringArray( trackTypesResId );

								// Copy the playlist's top-level fields to the expander.
								expander.basePath = emptyPlaylist.basePath;
								expander.format = emptyPlaylist.format;
								expander.genre = emptyPlaylist.genre;
								expander.artist = emptyPlaylist.artist;

								// build() produces a new Playlist; emptyPlaylist itself is not
								// replaced until the success branch below.
								expandedPlaylist = expander
										.expand( fileNames, titles, descriptions, trackTypes )
										.build();
							}
						}
					}

					// If the expander was cancelled, report the cancellation.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						// Broadcast playlist expanded intent.
						if ( expandedPlaylist != null ) {
							Intent expandIntent = new Intent();
							expandIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							expandIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The stored playlist is replaced before the broadcast, as in LOAD.
							Radio192232_PlaylistManager
									.setCurrentPlaylist( expandedPlaylist );
							expandIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							sendBroadcast( expandIntent );
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					} else {
						// If the playlist file could not be expanded, broadcast the error intent.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// If the playlist file could not be expanded, broadcast the error intent.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever LOAD or EXPAND last stored; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist( Radio192232_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra( EXTRA_FILENAME ) );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread when a start request arrives, so a CANCEL takes effect while a load
	 * or expand is still running on the worker. cancelRequested is never reset, so every request
	 * this instance handles afterwards takes its cancel branch. stopSelf leads to onDestroy, which
	 * cancels the running work again.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelRequested = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// super queues every intent, CANCEL included; onHandleIntent then does nothing for CANCEL.
		return super.onStartCommand( intent, flags, startId );
	}
}
