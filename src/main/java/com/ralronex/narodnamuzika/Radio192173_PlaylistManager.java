/*
 * Runs playlist loading, expanding and saving as queued intent actions on the IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a saved playlist and rejects it when
 * it is older than a maximum age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The static current
 * playlist links these actions, so LOAD or setCurrentPlaylist must run before EXPAND or SAVE. Each
 * status change is also persisted to shared preferences so other components can query progress,
 * and CANCEL is acted on in onStartCommand.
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

public class Radio192173_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process and kept after the service is destroyed; written by
	 * LOAD, EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the loader field is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The ERROR and PLAYLIST_NOT_LOADED broadcasts report this value, so it has to be set before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Radio192173_PlaylistManager() {
		super( "Radio192173_PlaylistManager" );
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the read succeeded and the file is fresh, and null otherwise.
	 * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays unchanged if the loader
	 * reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist( String filename, long stalePlaylistThreshold ) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				long loadingStart = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					// a non-positive threshold means the saved playlist never goes stale
					long timeDiff = loadingStart - playlistLoader.timestamp;
					// With the default threshold of 86,400,000 ms, a file stamped 30 hours earlier
					// gives timeDiff 108,000,000, so it is STALE and null is returned. A timestamp
					// later than the load start gives a negative timeDiff, which is also STALE
					// unless the threshold is non-positive.
					if ( stalePlaylistThreshold <= 0L || timeDiff >= 0L && timeDiff <= stalePlaylistThreshold ) {
						result = playlistLoader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}
	
	/**
	 * Reads the status that setStatus persisted to the same preferences file, so it works from any
	 * component without a running service. It returns UNKNOWN when nothing was stored, and valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null ) {
			if ( settings.contains( "STATUS" ) ) {
				result = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		// A null or empty filename fails before SAVING is set; with a null filename the error
		// broadcast carries no FILENAME extra.
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		playlistLoader = new Playlist.PlaylistLoader( playlist );
		if ( playlistLoader == null ) {
			return;
		}
		try {
			playlistLoader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
			sendBroadcast( broadcastIntent );					
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}

	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus sees the new value once
	 * this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Only non-null filename and id are attached. Callers set the failing status first so
	 * receivers can tell which step failed.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( broadcastIntent );		
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so once an action
	 * has finished they see its final status, not the in-progress one.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper ) {
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus current = readStatus( contextWrapper );
		return ( current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus current = readStatus( contextWrapper );
		return ( current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and a pending or running load is marked cancelled.
		// An active expansion is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING ) {
			if ( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.LOAD".equals( action ) ) {
				// Stored first so isLoadingOrExpanding reports true while the file is read.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
				// The maximum age defaults to one day when the extra is absent; zero or a negative
				// value disables the age check in loadPlaylist.
				long stalePlaylistThreshold = intent.getLongExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;				
				}
				final Playlist playlist = loadPlaylist( filename, stalePlaylistThreshold );
				
				// Cancellation outranks every other outcome, so a CANCEL that arrives during the
				// read yields CANCELLED_LOADING even if a playlist came back.
				if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				} else if ( playlist == null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
					broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );					
				} else if ( playlist != null ) {
					// Assigned before broadcasting so a receiver that calls getCurrentPlaylist
					// sees the new playlist.
					currentPlaylist = playlist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );
				}
				
			} else if ( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist source = getCurrentPlaylist();
				String sourceId;
				String[] filenames;
				String[] ids;
				String[] descriptions;
				String[] typesStr;
				int filenamesResId;
				int idsResId;
				int descriptionsResId;
				int typesResId;
				String outputFilename;
				boolean saveAfterExpanding;

				Playlist expandedPlaylist = null;

				if ( source == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				} else {
					sourceId = source.id;
					filenamesResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0 );
					idsResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0 );
					descriptionsResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					typesResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					outputFilename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
					// Saving is requested only for a non-empty name. A null name passes this test,
					// and savePlaylist then fails with ERROR_SAVING.
					saveAfterExpanding = ( !"".equals( outputFilename ) )
										 ? intent.getBooleanExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false )
										 : false;
					
					// Checked before the resource lookups so a CANCEL that arrived earlier skips
					// the expansion.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, source.id );
						return;
					} else {
						if ( source != null ) {
							Resources resources = getResources();
							if ( resources != null ) {
								playlistExpander = new Playlist.PlaylistExpander( source.id, source.name );
								if ( playlistExpander != null ) {
									// The resource IDs default to 0. getStringArray throws for an
									// ID that does not exist, and the four arrays are passed to
									// expand together.
									filenames = resources.getStringArray( filenamesResId );
									ids = resources.getStringArray( idsResId );
									descriptions = resources.getStringArray( descriptionsResId );
									typesStr = resources.getStringArray( typesResId );
									playlistExpander.basePath = source.basePath;
									playlistExpander.format = source.format;
									playlistExpander.genre = source.genre;
									playlistExpander.artist = source.artist;
									expandedPlaylist = playlistExpander
									.expand( filenames, ids, descriptions, typesStr )
									.build();
								}
							}
						}
					}
					
					// A cancel from onStartCommand during expand takes precedence over whatever
					// build returned.
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, sourceId );
					} else {
						if ( expandedPlaylist != null ) {
						
							setStatus( PlaylistStatus.EXPANDED );

							if ( expandedPlaylist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Replaced before sendBroadcast so receivers of PLAYLIST_EXPANDED
								// read the expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
								sendBroadcast( broadcastIntent );
							}

							// Runs after the EXPANDED broadcast and moves the status on to SAVING,
							// then to SAVED or ERROR_SAVING, each with its own broadcast.
							if ( saveAfterExpanding ) {
								savePlaylist( expandedPlaylist, outputFilename );
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, sourceId );
						}
					}
				}
			} else if ( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
				
			} else if ( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.CANCEL".equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * IntentService hands intents to onHandleIntent one at a time, so CANCEL is handled here on
	 * the main thread to reach the job already running. The intent still goes to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.ralronex.narodnamuzika.Radio192173.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();			
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
}
