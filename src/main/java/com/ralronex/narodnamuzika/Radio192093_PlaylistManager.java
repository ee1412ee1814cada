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
	An IntentService used to load, expand and save playlists.
	
	@see Playlist
	@see IntentService
*/
public class Radio192093_PlaylistManager extends IntentService
{
	// ---------------------------------------------------------------------------
	// Constants.
	// ---------------------------------------------------------------------------

	// For internal use.
	private static final String PREF_FILE_NAME =
		"com.ralronex.narodnamuzika.Radio192093.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name, so renaming a PlaylistStatus constant
	 * breaks valueOf on values already saved.
	 */
	private static final String K_STATUS = "STATUS";


	// ---------------------------------------------------------------------------
	// Statics.
	// ---------------------------------------------------------------------------

	// The playlist last loaded / expanded by the service, cached here so that
	// it's accessible from the static methods.
	private static Playlist currentPlaylist;

	
	// ---------------------------------------------------------------------------
	// Fields.
	// ---------------------------------------------------------------------------

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the CANCEL action in onStartCommand, which runs on the main thread while
	 * onHandleIntent runs on the worker thread; volatile makes the flag visible across both.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load or save, so onDestroy and CANCEL act only on the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	
	// ---------------------------------------------------------------------------
	// API.
	// ---------------------------------------------------------------------------

	/**
		Returns the current playlist as stored (static variable) by the service.
	*/
	static Playlist getCurrentPlaylist()
	{
		// Static, so it survives the service instance being destroyed and is shared by every
		// caller in the process.
		return currentPlaylist;
	}

	
	/**
		Sets the current playlist manually, bypassing the service.
	*/
	static void setCurrentPlaylist( Playlist currentPlaylist )
	{
		Radio192093_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	// ---------------------------------------------------------------------------
	/**
		Returns PlaylistStatus.UNKNOWN if never set, or the last known status
		otherwise.
	*/
	static PlaylistStatus getStoredStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref =
			contextWrapper.getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
		if ( pref != null && pref.contains( K_STATUS ) )
		{
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(
				pref.getString( K_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}
	
	
	// ---------------------------------------------------------------------------
	/**
		Helper method to see if it's currently expanding a list.
	*/
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		// Reads the persisted status, so it can still report EXPANDING after the process died
		// mid-expansion.
		return getStoredStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	
	// ---------------------------------------------------------------------------
	/**
		Helper method to see if it's currently loading or expanding a list.
	*/
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStoredStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	// ---------------------------------------------------------------------------
	/**
		Helper method to see if it's currently saving or expanding a list.
	*/
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStoredStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// ---------------------------------------------------------------------------
	// Helpers.
	// ---------------------------------------------------------------------------

	/**
		Loads a playlist using the passed filename and checks if it's fresh
		enough using the passed maxAge. Returns a ready playlist upon success,
		null otherwise.
		
		Updates current status with the course of action.
	*/
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		// new never yields null, so this branch is always taken.
		if ( store != null )
		{
			try
			{ 
				// Get the time before loading the file and use it to decide if it's
				// too old.
				//
				long now = System.currentTimeMillis();
				
				// try to load the file and retrieve its timestamp as well as its
				// content
				//
				store.load( this, filename );
				
				// if loading was cancelled or failed, give up
				//
				if ( store.isCancelled() || store.hasFailed() )
					return null;
					
				// check for the timestamp extracted from the file and compare it
				// to now
				//
				long diff = now - store.timestamp;
				// A maxAge of zero or less disables the age check. A negative diff means the
				// file's timestamp is later than now. Example: maxAge 86400000 and diff 90000000
				// gives STALE.
				if ( maxAge > 0 && ( diff < 0 || diff > maxAge ) )
				{
					// not fresh, fail
					//
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				
				// looks good, retrieve the playlist and set the status
				//
				result = store.getPlaylist( this );
				// FRESH is set only after getPlaylist returns; if it throws IOException, the
				// status becomes ERROR_LOADING instead.
				setStatus( PlaylistStatus.FRESH );
			}
			catch ( FileNotFoundException e )
			{
				// Caught before IOException because it is a subclass; swapping the order would not
				// compile.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result;
	}


	// ---------------------------------------------------------------------------
	/**
		Saves the passed playlist under the passed filename, updating the
		service's current status and broadcasting the result.
	*/
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Fails early, before status becomes SAVING, so a null playlist from SAVE reports
		// ERROR_SAVING without touching the loader.
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		store = new Playlist.PlaylistLoader( playlist );
		if ( store == null )
			return;

		try
		{ 
			store.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			
			// also broadcast this one for anyone interested in it
			//
			Intent intent = new Intent();
			intent.setAction(
				"com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
			sendBroadcast( intent );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
		
		
	// ---------------------------------------------------------------------------
	/**
		Updates current status caching it locally and in shared preferences.
	*/
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
		if ( pref != null )
		{
		    SharedPreferences.Editor editor = pref.edit();
		    if ( editor != null )
		    {
		    	editor.putString( K_STATUS, status.name() );
		    	// commit writes synchronously, so the status is on disk before the next step runs.
		    	editor.commit();
		    }
		}
	}
	

	// ---------------------------------------------------------------------------
	/**
		Convenience method that combines the current status and the passed
		filename / playlist ID, if any, into an intent which is then broadcasted.
	*/
	private void broadcastError( String filename, String playlistID )
	{
		Intent intent = new Intent();
		intent.setAction(
			"com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistID != null )
		{
			intent.putExtra(
				"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		}
		sendBroadcast( intent );
	}

	
	// ---------------------------------------------------------------------------
	// Service implementation.
	// ---------------------------------------------------------------------------
	
    public Radio192093_PlaylistManager()
	{
		super("Radio192093_PlaylistManager");
	}
	
	
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	// ---------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// if a save is in progress, we don't want to cancel the process
		//
		if ( status != PlaylistStatus.SAVING && store != null && ( store.isPending() || store.isRunning() ) )
		{
			// A save in progress is left alone; only loading or a save started outside SAVING
			// status gets cancelled.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	// ---------------------------------------------------------------------------

	// checks for the cancel action and acts accordingly
	//
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
    {
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( "com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Checked by onHandleIntent after work finishes, and before expanding starts.
				cancelled = true;

				// shut down the loader's current synchronous operation
				//
				if ( store != null )
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// shut the expander down as well
				//
				if ( expander != null )
					expander.cancel();
				
				stopSelf();
			}
		}
		// Lets IntentService queue the intent; the CANCEL intent then reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand( intent, flags, startId );
    }

	

	// ---------------------------------------------------------------------------
	// The actual thread.
	// ---------------------------------------------------------------------------

	/**
		The main entry point for the thread. Decides whether to load, expand or
		save a playlist and acts accordingly, sending back the results in a
		broadcast. Errors are also broadcasted with detailed information.
	*/
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
			return;
			
		final String action = intent.getAction();
		if ( "com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.LOAD".equals( action ) )
		{
			final String PLAYLIST_FILENAME =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
			final String PLAYLIST_MAX_AGE_MILLISECS =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
				
			setStatus( PlaylistStatus.LOADING );
			
			// get the filename extra
			//
			String filename = intent.getStringExtra( PLAYLIST_FILENAME );
			
			// how "old" this file can be before it's considered stale
			//
			long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours
			// Defaults to 24 hours when the extra is absent; pass 0 or less to accept any age.
			maxAgeMillis = intent.getLongExtra( PLAYLIST_MAX_AGE_MILLISECS, maxAgeMillis );
			
			if ( filename != null && !"".equals( filename ) )
			{
				Playlist playlist = loadPlaylist( filename, maxAgeMillis );

				// Cancellation is checked before success, so a playlist loaded just before a
				// cancel is dropped.
				if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else
				if ( playlist != null )
				{
					// ... and there you have it ...
					//
					if ( playlist != null )
					{
						Intent result = new Intent();
						result.setAction(
							"com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						result.addCategory( Intent.CATEGORY_DEFAULT );
						
						// put the new playlist in memory
						//
						Radio192093_PlaylistManager.setCurrentPlaylist( playlist );
						
						result.putExtra( PLAYLIST_FILENAME, filename );
						sendBroadcast( result );
					}
				}
				else
				{
					// send the not-loaded broadcast along with the current status
					//
					Intent result = new Intent();
					result.setAction(
						"com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					result.addCategory( Intent.CATEGORY_DEFAULT );
					result.putExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
					result.putExtra( PLAYLIST_FILENAME, filename );
					sendBroadcast( result );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
		}
		else
		if ( "com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.EXPAND".equals( action ) )
		{
			final String PLAYLIST_FILES_RES_ID =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
			final String PLAYLIST_TITLES_RES_ID =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
			final String PLAYLIST_DESCRIPTIONS_RES_ID =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			final String PLAYLIST_TRACK_TYPES_RES_ID =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			final String PLAYLIST_FILENAME =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
			final String PLAYLIST_SAVE_AFTER_EXPANDING =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

			setStatus( PlaylistStatus.EXPANDING );
			
			// get the bare-bones playlist; if not there, fail
			//
			Playlist playlist = currentPlaylist;
			String playlistID = null; // set later on
			
			// stays null unless expanding succeeds
			//
			Playlist expandedPlaylist = null;
			
			if ( playlist != null )
			{
				playlistID = playlist.id;
				
				// extract all extras, if any
				//				
				int filesRes = intent.getIntExtra( PLAYLIST_FILES_RES_ID, 0 );
				int titlesRes = intent.getIntExtra( PLAYLIST_TITLES_RES_ID, 0 );
				int descriptionsRes = intent.getIntExtra( PLAYLIST_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesRes = intent.getIntExtra( PLAYLIST_TRACK_TYPES_RES_ID, 0 );
				
				// save the playlist after expanding if asked to and the filename
				// isn't empty
				//
				String expandedFilename = intent.getStringExtra( PLAYLIST_FILENAME );
				// A missing filename is null, which is not equal to "", so saveAfterExpanding can
				// be true; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ( "".equals( expandedFilename ) == false )
					&& intent.getBooleanExtra( PLAYLIST_SAVE_AFTER_EXPANDING, false );
		
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else
				if ( playlist != null )
				{
					// "commit" to expand
					//
					Resources resources = getResources();
					if ( resources != null )
					{
						expander =
							new Playlist.PlaylistExpander( playlist.id, playlist.name );
						if ( expander != null )
						{
							// A resource id of 0 from a missing extra makes getStringArray throw
							// Resources.NotFoundException.
							String[] files =
								resources.getStringArray( filesRes );
							String[] titles =
								resources.getStringArray( titlesRes );
							String[] descriptions =
								resources.getStringArray( descriptionsRes );
							String[] trackTypes =
								resources.getStringArray( trackTypesRes );
							
							expander.basePath = playlist.basePath;
							expander.format = playlist.format;
							expander.artist = playlist.artist;
							expander.genre = playlist.genre;
							expandedPlaylist =
								expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// The expander may be left over from an earlier intent if this run did not create
				// one.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistID );
				}
				else
				if ( expandedPlaylist != null )
				{
					// ... and there you have it ...
					//
					setStatus( PlaylistStatus.EXPANDED );
					if ( expandedPlaylist != null )
					{
						Intent result = new Intent();
						result.setAction(
							"com.ralronex.narodnamuzika.Radio192093.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						result.addCategory( Intent.CATEGORY_DEFAULT );
						
						// put the new playlist in memory
						//
						Radio192093_PlaylistManager.setCurrentPlaylist( expandedPlaylist );

						result.putExtra(
							"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id );
						sendBroadcast( result );
					}
					
					if ( saveAfterExpanding )
					{ 
						// now also save the entire thing
						//
						savePlaylist( expandedPlaylist, expandedFilename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistID );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else
		if ( "com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.SAVE".equals( action ) )
		{
			final String PLAYLIST_FILENAME =
				"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
				
			setStatus( PlaylistStatus.SAVING );
			
			// get the passed file name
			//
			String filename = intent.getStringExtra( PLAYLIST_FILENAME );
			// Saves whatever is cached; with nothing loaded this fails with ERROR_SAVING.
			savePlaylist( currentPlaylist, filename );
		}
		else
		if ( "com.ralronex.narodnamuzika.Radio192093.PlaylistManager.action.CANCEL".equals( action ) )
		{
			// cancelling is handled in onStartCommand()
		}
	}
}
