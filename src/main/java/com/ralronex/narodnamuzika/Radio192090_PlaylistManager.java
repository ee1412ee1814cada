/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which handles action
 * intents one at a time, and reports each outcome by broadcast. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can query progress from
 * any component. A load reads a file through PlaylistLoader and checks its age. An expand takes
 * the static current playlist and builds a full one with PlaylistExpander from four string-array
 * resources. A save writes the current playlist, and both load and expand replace that playlist,
 * so one of them must run before expand or save. Cancel intents are handled in onStartCommand on
 * the main thread, which sets a flag and cancels the loader or expander that the worker is using.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192090_PlaylistManager extends IntentService 
{
	/**
	 * Name of the private preferences file whose "STATUS" key is written by setStatus and read by
	 * getStatus, so the status outlives the service instance.
	 */
	private static final String SHARED_PREFERENCES = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager";
	
	/**
	 * onHandleIntent dispatches on these actions; CANCEL has its effect in onStartCommand instead.
	 */
	private static final String LOAD_ACTION = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.CANCEL";
	
	/**
	 * All sent with CATEGORY_DEFAULT: loaded and saved carry the filename, expanded carries the
	 * playlist id, and not-loaded and error carry the status name plus the filename or id when
	 * known.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The four *_RES_ID extras hold ids of string-array resources used by expand;
	 * MAX_AGE_MILLISECS applies to load only.
	 */
	private static final String PLAYLIST_FILENAME_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86400000 ms is 24 hours, the age limit used when a load intent gives none; a value of zero
	 * or below turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so a playlist stored by one service instance is still there for later expand or save
	 * intents and for other classes.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker creates these objects while onStartCommand and onDestroy cancel
	 * them from the main thread.
	 */
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Only set here, never cleared, so after a cancel every later load or expand handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio192090_PlaylistManager()
	{
		// Names the worker thread created by IntentService.
		super( "Radio192090_PlaylistManager" );
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the file was read and is fresh. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged when interrupted.
	 * Example: with a limit of 86400000 and a file stamped 25 hours ago, the age is 90000000, so
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist( String filename, long max_age_millisecs )
	{
		Playlist pl = null;
		
		playlistLoader = new PlaylistLoader();
		if( playlistLoader == null )
			return pl;
		
		try
		{
			// Taken before the load, so the age is measured from the start of the call rather than
			// from after reading.
			long curr_time = System.currentTimeMillis();
			
			playlistLoader.load( this, filename );
			// the loader still running or cancelled here is treated as interrupted, and null is
			// returned with the status left as it was.
			if( playlistLoader.isRunning() || playlistLoader.isCancelled() )
				return pl;
			
			// with an age limit, a file older than the limit or dated in the future is stale
			long file_age_millis = curr_time - playlistLoader.timestamp;
			if( max_age_millisecs > 0 &&
				( file_age_millis < 0 || file_age_millis > max_age_millisecs ) )
				setStatus( PlaylistStatus.STALE );
			else
			{
				// Only a fresh file is turned into a Playlist; a stale one is read but discarded.
				pl = playlistLoader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
			}
		}
		catch( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		
		return pl;
	}
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance; it
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus ret_status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
		if( settings != null )
		{
			if( settings.contains( "STATUS" ) )
				ret_status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return ret_status;
	}
	static void setCurrentPlaylist( Playlist pl )
	{
		currentPlaylist = pl;
	}
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
	 * Otherwise it goes SAVING, then SAVED plus PLAYLIST_SAVED, or ERROR_SAVING if the write
	 * throws.
	 */
	private void savePlaylist( Playlist pl, String filename )
	{
		if( pl == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		playlistLoader = new PlaylistLoader( pl );
		if( playlistLoader == null )
			return;
		
		try
		{
			playlistLoader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent intent = new Intent();
			intent.setAction( PLAYLIST_SAVED_BROADCAST );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( PLAYLIST_FILENAME_EXTRA, filename );
			sendBroadcast( intent );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone so the write is not cut off; a
		// pending or running expander is cancelled in every case.
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
				playlistLoader.state = LoaderState.CANCELLED;
		}
		if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
			playlistExpander.cancel();
		super.onDestroy();
	}
	/**
	 * Runs on the worker thread, one intent at a time, in the order the intents were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if( intent == null )
			return;
		
		String action = intent.getAction();
		if( LOAD_ACTION.equals( action ) )
		{
			// Set before validation so status queries see LOADING at once.
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( PLAYLIST_FILENAME_EXTRA );
			long max_age_millis = intent.getLongExtra( MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
			
			if( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			Playlist pl = loadPlaylist( filename, max_age_millis );
			// A cancel flag, or a loader or expander still running, overrides whatever status
			// loadPlaylist set and reports CANCELLED_LOADING.
			if( cancelled || ( playlistLoader != null && playlistLoader.isRunning() ) ||
				( playlistExpander != null && playlistExpander.isRunning() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			if( pl != null )
			{
				if( pl != null )
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( PLAYLIST_LOADED_BROADCAST );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist( pl );
					broadcastIntent.putExtra( PLAYLIST_FILENAME_EXTRA, filename );
					sendBroadcast( broadcastIntent );
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra( STATUS_EXTRA, status.name() );
				broadcastIntent.putExtra( PLAYLIST_FILENAME_EXTRA, filename );
				sendBroadcast( broadcastIntent );
			}
		}
		else if( EXPAND_ACTION.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist pl = null;
			boolean save_after_expanding = false;
			// Expand works on whatever the last load or expand stored, so it needs one of them to
			// have succeeded first.
			Playlist unexpanded_pl = currentPlaylist;
			if( unexpanded_pl == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			String id = unexpanded_pl.id;
			
			// An id missing from the intent stays 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int files_res_id = intent.getIntExtra( FILES_RES_ID, 0 );
			int titles_res_id = intent.getIntExtra( TITLES_RES_ID, 0 );
			int descriptions_res_id = intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
			int track_types_res_id = intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );
			String filename = intent.getStringExtra( PLAYLIST_FILENAME_EXTRA );
			// The flag is read unless filename is the empty string; when a save follows,
			// savePlaylist rejects a null or empty filename with ERROR_SAVING.
			if( !"".equals( filename ) )
				save_after_expanding = intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false );
			
			if( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, unexpanded_pl.id );
				return;
			}
			else if( unexpanded_pl != null )
			{
				Resources res = getResources();
				if( res != null )
				{
					playlistExpander = new PlaylistExpander( unexpanded_pl.id, unexpanded_pl.name );
					if( playlistExpander != null )
					{
						// The four arrays are passed to expand in this order: files, titles,
						// descriptions, track types.
						String[] files = res.getStringArray( files_res_id );
						String[] titles = res.getStringArray( titles_res_id );
						String[] descriptions = res.getStringArray( descriptions_res_id );
						String[] track_types = res.getStringArray( track_types_res_id );
						// Base path, format, genre and artist are carried over from the unexpanded
						// playlist, which the expander does not get from its constructor.
						playlistExpander.basePath = unexpanded_pl.basePath;
						playlistExpander.format = unexpanded_pl.format;
						playlistExpander.genre = unexpanded_pl.genre;
						playlistExpander.artist = unexpanded_pl.artist;
						pl = playlistExpander.expand( files, titles, descriptions, track_types ).build();
					}
				}
			}
			
			// a worker still running after expand().build() means it was cut off, so the result is
			// reported as cancelled and not stored.
			if( playlistExpander != null && playlistExpander.isRunning() )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, id );
			}
			else if( pl != null )
			{
				setStatus( PlaylistStatus.EXPANDED );
				if( pl != null )
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( PLAYLIST_EXPANDED_BROADCAST );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The expanded playlist replaces the current one before the broadcast, and the
					// save runs only afterwards, so PLAYLIST_EXPANDED is always sent before
					// PLAYLIST_SAVED.
					setCurrentPlaylist( pl );
					broadcastIntent.putExtra( PLAYLIST_ID_EXTRA, pl.id );
					sendBroadcast( broadcastIntent );
				}
				if( save_after_expanding )
					savePlaylist( pl, filename );
			}
			else
			{
				// A null result is reported with the id captured before expanding.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, id );
			}
		}
		else if( SAVE_ACTION.equals( action ) )
		{
			// The save writes currentPlaylist, whatever the last load or expand stored.
			setStatus( PlaylistStatus.SAVING );
			String filename = intent.getStringExtra( PLAYLIST_FILENAME_EXTRA );
			savePlaylist( currentPlaylist, filename );
		}
		else if( CANCEL_ACTION.equals( action ) )
		{
			// cancelling is done in onStartCommand()
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, so a cancel can reach the loader or expander
	 * while the worker is still busy. The cancel intent is still passed to super, which queues it
	 * for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && CANCEL_ACTION.equals( intent.getAction() ) )
		{
			cancelled = true;
			if( playlistLoader != null )
				playlistLoader.state = LoaderState.CANCELLED;
			if( playlistExpander != null )
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus( PlaylistStatus new_status )
	{
		status = new_status;
		SharedPreferences settings = getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
		if( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null )
			{
				editor.putString( "STATUS", new_status.name() );
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name, so callers set the status first; null arguments leave their
	 * extras out.
	 */
	private void broadcastError( String pl_filename, String playlist_id )
	{
		Intent intent = new Intent();
		intent.setAction( ERROR_BROADCAST );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( STATUS_EXTRA, status.name() );
		if( pl_filename != null )
			intent.putExtra( PLAYLIST_FILENAME_EXTRA, pl_filename );
		if( playlist_id != null )
			intent.putExtra( PLAYLIST_ID_EXTRA, playlist_id );
		sendBroadcast( intent );
	}
	/**
	 * Static helpers built on getStatus, so they read the persisted value and need no running
	 * service.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = getStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
