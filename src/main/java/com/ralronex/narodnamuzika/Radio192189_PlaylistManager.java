package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist on one worker thread, one intent at a
 * time, and reports each outcome by broadcast; status is kept in a field and mirrored to shared
 * preferences so other components can read it.
 */
public class Radio192189_PlaylistManager
	extends IntentService
{
	/**
	 * Shared preferences file holding the last status; getStatus reads it from any context, so the
	 * name must match in both places.
	 */
	private static final String PREFS_NAME = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	// Current playlist, shared through the static accessors below
	private static Playlist currentPlaylist;
	
	// Status of playlist loading/expanding/saving
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist expander
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Playlist loader (handles loading and saving)
	private volatile Playlist.PlaylistLoader playlistStore;
	
	// Flag indicating whether any operation has been cancelled
	private volatile boolean cancelled;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio192189_PlaylistManager()
	{
		// Gives the name of the single worker thread; intents queue behind each other, so a CANCEL
		// intent only reaches this thread after the current work ends.
		super("Radio192189_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Cancellation has to act in onStartCommand on the main thread, because this branch
			// only runs after all earlier intents are done.
			if (ACTION_CANCEL.equals(action))
			{
				// Do nothing (request for cancellation pre-processed in onStartCommand)
			}
			else if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less means any saved playlist is accepted, whatever its
				// age; with no extra the limit is one day.
				final long maxStaleMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist
					final Playlist loadedPlaylist = loadPlaylist(filename, maxStaleMs);

					// If nothing was cancelled, broadcast the result
					if (!cancelled &&
						(playlistStore == null || !playlistStore.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// A null result means the file was missing, stale or unreadable; status at
						// this point tells which, and goes out with NOT_LOADED.
						if (loadedPlaylist != null)
						{
							// Broadcast loaded playlist
							if (loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set playlist (as a "currentPlaylist")
								currentPlaylist = loadedPlaylist;
								// Broadcast the Result
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Broadcast an Error
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							// Broadcast the Error
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast an Error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Broadcast an Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the shared playlist once so that a concurrent setCurrentPlaylist cannot
				// swap it during the work.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// A missing resource id comes in as 0, which getStringArray rejects by
					// throwing Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra is true and the filename is not empty; a
					// null filename passes this check, but savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						// Broadcast an Error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							// Expand the playlist
							final Resources r = getResources();
							
							if (r != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
								if (playlistExpander != null)
								{
									final String[] file = r.getStringArray(filesResId);
									final String[] title = r.getStringArray(titlesResId);
									final String[] description = r.getStringArray(descriptionsResId);
									final String[] trackType = r.getStringArray(trackTypesResId);
									
									playlistExpander.basePath = playlist.basePath;
									playlistExpander.format = playlist.format;
									playlistExpander.artist = playlist.artist;
									playlistExpander.genre = playlist.genre;
									
									// The expander gets the four arrays from resources, and the
									// metadata fields above are copied over from the current
									// playlist.
									expandedPlaylist = playlistExpander.expand(file, title, description, trackType).build();
								}
							}
						}
					}
					
					// If expanding was not cancelled, broadcast the result
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Broadcast an Error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast expanded playlist
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set playlist (as a "currentPlaylist")
							currentPlaylist = expandedPlaylist;
							// Broadcast the Result
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (savePlaylist)
						{
							// Runs only after the EXPANDED broadcast, so receivers see the
							// expanded playlist before it is saved and status moves on to SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Broadcast an Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Broadcast an Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/* Lifecycle listeners */
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before queuing, so the flag and the cancel calls reach work
    	// already running on the worker thread.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		if (playlistStore != null)
    		{
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		
    		// stopSelf ends the service once the queue is empty; onDestroy then cancels any loader
    		// or expander still running.
    		stopSelf();
    	}
    	
    	// The CANCEL intent is still queued so the worker sees it; onHandleIntent does nothing for
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy()
	{
		// If anything is loading/expanding, cancel it (a running save is not cancelled)
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* Private methods */
	
	private void setStatus(final PlaylistStatus status)
	{
		// The field is volatile so onDestroy, on the main thread, sees the latest status.
		this.status = status;
		
		// Persist status so that it can be read through getStatus()
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so getStatus called right after sees the new value.
				editor.commit();
			}
		}
	}
	
    private void broadcastError(final String filename, final String playlistId)
    {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at the time of the call, so setStatus must come before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
    }
    
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Persist the playlist to the given file
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that cancel and onDestroy can reach this loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore == null)
			{
				return;
			}
			
			try
			{
				playlistStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (final IOException e)
			{
				// Only IOException is caught; it falls through to ERROR_SAVING and an error
				// broadcast.
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist loadedPlaylist = null;
		
		// Load the playlist (if the file is new enough)
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before load, so a slow load does not add to the computed age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// A cancelled or failed load returns null with status still LOADING, since none of
				// these branches sets it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: timestamp 10,000 and now 90,000 give an age of 80,000 ms, well
					// inside the one-day limit of 86,400,000.
					final long playlistAgeMs = now - playlistStore.timestamp;
					
					// A negative age, with the timestamp in the future, counts as stale unless age
					// checks are off.
					if (maxAgeMs <= 0 || (playlistAgeMs >= 0 && playlistAgeMs <= maxAgeMs))
					{
						loadedPlaylist = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Get the current playlist if already loaded/expanded
	 * 
	 * @return	the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist
	 * 
	 * @param playlist	the playlist to be set as current
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the status of the {@link Radio192189_PlaylistManager} (e.g. loading/fresh/expanding/saving/etc.)
	 * 
	 * @return	the current {@link Radio192189_PlaylistManager} status if it can be retrieved,
	 * <br>	otherwise {@link PlaylistStatus#UNKNOWN}
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored name matches no constant
				// of the enum.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as saving too, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Playlist Manager Constants */
	
	/** One day (milliseconds) */
	public static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000L;
	
	/** Generic error broadcast, carrying {@link #EXTRA_STATUS} and optionally {@link #EXTRA_FILENAME} and/or
	 * {@link #EXTRA_PLAYLIST_ID} to specify what error occurred
	 */
	public final static String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.ERROR";

	/** Received by the following extras:
	 *	<ul>
	 * 	<li>{@link #EXTRA_FILENAME} = Name of the file that was loaded</li>
	 * 	</ul>
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
	/** Received by the following extras:
	 *	<ul>
	 * 	<li>{@link #EXTRA_STATUS} = Status after the failed load</li>
	 * 	<li>{@link #EXTRA_FILENAME} = Name of the file had an error while loading</li>
	 * 	</ul>
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /** Received by the following extras:
     *	<ul>
     * 	<li>{@link #EXTRA_PLAYLIST_ID} = The expanded playlist identifier</li>
     * 	</ul>
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
	/** Received by the following extras:
	 *	<ul>
	 * 	<li>{@link #EXTRA_FILENAME} = Name of the file that was saved</li>
	 * 	</ul>
	 */
    public final static String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Actions
    public final static String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.CANCEL";
    public final static String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.EXPAND";
    public final static String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.LOAD";
    public final static String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.SAVE";

    // Intent extras
    public final static String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public final static String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
