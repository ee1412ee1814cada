/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and keeps it only if it is young enough. EXPAND builds a new playlist from four
 * string-array resources over the current one, and SAVE writes the current playlist to a file. The
 * current playlist sits in a static field. Work records a PlaylistStatus in memory and in shared
 * preferences for the static status queries, and results go out as broadcasts. CANCEL is acted on
 * in onStartCommand on the main thread, which sets volatile flags the worker checks.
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

public class Radio192186_PlaylistManager extends IntentService
{
	/**
	 * Names with .action. are intents this service handles; names with .broadcast. are results it
	 * sends, each with CATEGORY_DEFAULT.
	 */
	static public final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.CANCEL";
	static public final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.EXPAND";
	static public final String ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static public final String ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static public final String ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static public final String ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static public final String ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.broadcast.ERROR";
	static public final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.LOAD";
	static public final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager.action.SAVE";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * A long in milliseconds; LOAD defaults it to one day, and zero or a negative value accepts a
	 * file of any age.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Boolean read by EXPAND; the save runs only if this is true and the filename extra is not the
	 * empty string.
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, put on NOT_LOADED and ERROR broadcasts.
	 */
	static public final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	static public final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file where setStatus stores the status name under PREFS_STATUS, so other
	 * components can read it through getStatus without reaching the service instance.
	 */
	static public final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192186.PlaylistManager";

	static public final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it survives between service instances; LOAD and EXPAND replace it, EXPAND and
	 * SAVE read it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Copy of the last status set, read by onDestroy and put into broadcasts; the persisted copy
	 * is what getStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			if ( prefs.contains( PREFS_STATUS ) )
				status = PlaylistStatus.valueOf( prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper cw )
	{
		return getStatus( cw ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both queries report true
	 * during an expansion.
	 */
	static boolean isLoading( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper cw )
	{
		PlaylistStatus status = getStatus( cw );

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	public Radio192186_PlaylistManager()
	{
		super( "Radio192186_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A loader still pending or running when the service is destroyed is cancelled unless the
	 * status is SAVING, which lets a save finish; an expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
			return;

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) )
		{
			Playlist playlist;
			String filename;

			setStatus( PlaylistStatus.LOADING );

			filename = intent.getStringExtra( EXTRA_FILENAME );
			long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

			// A null filename gives an ERROR broadcast without a filename extra; an empty one puts
			// the empty string in it.
			if ( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns a playlist only along with FRESH.
			playlist = loadPlaylist( filename, maxAgeMillisecs );

			// A cancel seen after loading drops the result; the expander check also sees an
			// expander left cancelled by an earlier EXPAND in this instance.
			if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			else if ( playlist == null )
			{
				// The status extra carries the reason loadPlaylist left, for example STALE when
				// the file is older than the maximum age, or NOT_FOUND.
				Intent filtered = new Intent();
				filtered.setAction( ACTION_PLAYLIST_NOT_LOADED );
				filtered.addCategory( Intent.CATEGORY_DEFAULT );
				filtered.putExtra( EXTRA_STATUS, status.name() );
				filtered.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( filtered );
				return;
			}

			if ( playlist != null )
			{
				Intent filtered = new Intent();
				filtered.setAction( ACTION_PLAYLIST_LOADED );
				filtered.addCategory( Intent.CATEGORY_DEFAULT );
				// The playlist is stored before the broadcast, so a receiver calling getPlaylist
				// sees it; the status stays FRESH.
				setPlaylist( playlist );
				filtered.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( filtered );
				return;
			}
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			Playlist current;
			Playlist playlist;
			String filename;
			boolean sharing;

			setStatus( PlaylistStatus.EXPANDING );

			// Expansion needs a playlist already set by an earlier LOAD or EXPAND.
			current = getPlaylist();
			playlist = null;
			sharing = false;

			if ( current == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			// Kept so the later error broadcasts can still name the source playlist.
			final String id = current.id;

			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, current.id );
				return;
			}
			else
			{
				if ( current != null )
				{
					Resources res = getResources();

					if ( res != null )
					{
						expander = new Playlist.PlaylistExpander( current.id, current.name );

						if ( expander != null )
						{
							// A missing extra gives resource id 0, for which getStringArray throws
							// Resources.NotFoundException.
							int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
							int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
							int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
							int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
							String[] files = res.getStringArray( filesResId );
							String[] titles = res.getStringArray( titlesResId );
							String[] descriptions = res.getStringArray( descriptionsResId );
							String[] trackTypes = res.getStringArray( trackTypesResId );

							// The expanded playlist takes these fields, plus the id and name, from
							// the current one.
							expander.basePath = current.basePath;
							expander.format = current.format;
							expander.genre = current.genre;
							expander.artist = current.artist;

							playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
			}

			filename = intent.getStringExtra( EXTRA_FILENAME );
			// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
			sharing = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

			if ( expander != null && expander.isCancelled() )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, id );
				return;
			}
			else if ( playlist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, id );
				return;
			}

			// EXPANDED is broadcast before any save, so receivers may next see the status move to
			// SAVING and then SAVED or ERROR_SAVING.
			setStatus( PlaylistStatus.EXPANDED );

			if ( playlist != null )
			{
				Intent filtered = new Intent();
				filtered.setAction( ACTION_PLAYLIST_EXPANDED );
				filtered.addCategory( Intent.CATEGORY_DEFAULT );
				setPlaylist( playlist );
				filtered.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				sendBroadcast( filtered );
			}

			if ( sharing )
				savePlaylist( playlist, filename );
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			Playlist playlist;
			String filename;

			playlist = null;
			filename = null;

			// Saves whatever playlist is current; savePlaylist reports an error if none is set or
			// the filename is null or empty.
			setStatus( PlaylistStatus.SAVING );

			playlist = getPlaylist();
			filename = intent.getStringExtra( EXTRA_FILENAME );

			savePlaylist( playlist, filename );
		}
		else if ( ACTION_CANCEL.equals( action ) )
		{
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
	 * CANCEL can reach work already in progress; the CANCEL intent is still passed on and handled
	 * there as a no-op.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent == null )
			return super.onStartCommand( intent, flags, startId );

		String action = intent.getAction();

		if ( ACTION_CANCEL.equals( action ) )
		{
			cancelled = true;

			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if ( expander != null )
				expander.cancel();

			// Destroying the service runs onDestroy, which cancels workers again while they are
			// pending or running.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough. With a
	 * maximum age of 86,400,000 ms (one day), a file stamped 90,000,000 ms before now is STALE and
	 * null is returned; a stamp in the future gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist;

		playlist = null;

		loader = new Playlist.PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();

				loader.load( this, filename );

				// Cancel or failure returns null without a new status, leaving LOADING in place.
				if ( loader.isCancelled() || loader.hasFailed() )
					return playlist;

				long age = now - loader.timestamp;

				// A non-positive maximum age accepts a playlist of any age
				if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) )
				{
					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
				else
				{
					setStatus( PlaylistStatus.STALE );
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist, then moves the status to SAVED with a
	 * SAVED broadcast, or to ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// Stored in the field so onDestroy can see it, though onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader( playlist );

		if ( loader == null )
			return;

		try
		{
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent filtered = new Intent();
			filtered.setAction( ACTION_PLAYLIST_SAVED );
			filtered.addCategory( Intent.CATEGORY_DEFAULT );
			filtered.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( filtered );
		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString( PREFS_STATUS, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers set it first; a null filename or id is left out
	 * of the extras.
	 */
	private void broadcastError( String filename, String id )
	{
		Intent filtered = new Intent();

		filtered.setAction( ACTION_ERROR );
		filtered.addCategory( Intent.CATEGORY_DEFAULT );
		filtered.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null )
			filtered.putExtra( EXTRA_FILENAME, filename );

		if ( id != null )
			filtered.putExtra( EXTRA_PLAYLIST_ID, id );

		sendBroadcast( filtered );
	}
}
