/*
 * Runs playlist jobs from Intents on the IntentService worker thread: LOAD reads a playlist file
 * and rejects it when it is too old, EXPAND builds a new playlist from the current one plus four
 * resource string arrays, and SAVE writes the current playlist to a file. The result of LOAD or
 * EXPAND goes into a static field that is read through getCurrentPlaylist, and each outcome is
 * announced by a broadcast. Every status change goes through setStatus, which also stores it in
 * shared preferences for the static status helpers. CANCEL is handled in onStartCommand on the
 * main thread, which marks the loader and expander the worker may be using.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the outcome through broadcasts.
 */
public class Radio192165_PlaylistManager extends IntentService
{
	/**
	 * Also the shared-preferences file name for the stored status, so readStatus and setStatus
	 * must both use it.
	 */
	private static final String	CLASSNAME             = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager";

	public static final String	ACTION_LOAD           = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.action.LOAD";
	public static final String	ACTION_EXPAND         = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.action.EXPAND";
	public static final String	ACTION_SAVE           = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.action.SAVE";
	public static final String	ACTION_CANCEL         = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.action.CANCEL";

	public static final String	ACTION_PLAYLIST_LOADED       = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	ACTION_PLAYLIST_NOT_LOADED   = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	ACTION_PLAYLIST_EXPANDED     = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	ACTION_PLAYLIST_SAVED        = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	ACTION_ERROR                 = "com.ralronex.narodnamuzika.Radio192165.PlaylistManager.broadcast.ERROR";
	public static final String	EXTRA_STATUS                 = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_FILENAME               = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID            = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECONDS   = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public  static final String	EXTRA_FILES_RES_ID           = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public  static final String	EXTRA_TITLES_RES_ID          = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public  static final String	EXTRA_DESCRIPTIONS_RES_ID    = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public  static final String	EXTRA_TRACK_TYPES_RES_ID     = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public  static final String	EXTRA_SAVE_AFTER_EXPANSION   = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Static so the result of a LOAD or EXPAND outlives this service instance and stays visible to
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader   playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus   status        = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and checked by LOAD and EXPAND; nothing in this class clears it.
	 */
	private volatile boolean          cancelled;


	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	public Radio192165_PlaylistManager()
	{
		super("Radio192165_PlaylistManager");
	}

	/**
	 * Returns the playlist only if loading was neither cancelled nor failed and the file is young
	 * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING,
	 * or leaves the status as it was on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist result = null;

		if(playlistFile != null)
		{
			try
			{
				// Taken before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if(!playlistFile.isCancelled()
					&& !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;

					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future (negative age) counts as stale. Example: with maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now, age exceeds maxAge, so the status is
					// STALE and the result is null.
					if((maxAge > 0)
						&&  (age < 0
								|| age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}

	/**
	 * Reads the status last written by setStatus in any instance and returns UNKNOWN when none is
	 * stored. valueOf needs the stored text to be a constant name, and setStatus writes
	 * value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs;
		prefs = context.getSharedPreferences(CLASSNAME, MODE_PRIVATE);

		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return (result);
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * On a null playlist or a null or empty filename it reports ERROR_SAVING and leaves
	 * playlistFile alone. Otherwise it replaces playlistFile with a loader wrapping pl, which is
	 * the loader onDestroy then checks.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if(pl == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(pl);
		if(playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent bcast = new Intent();
			bcast.setAction(ACTION_PLAYLIST_SAVED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(bcast);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and writes its name synchronously with commit, so a readStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		SharedPreferences prefs;
		prefs = getSharedPreferences(CLASSNAME, MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				String stat = value.name();
				editor.putString("STATUS", stat);
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name; the filename and playlist id extras are
	 * added only when non-null, so receivers must allow them to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction(Radio192165_PlaylistManager.ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(Radio192165_PlaylistManager.EXTRA_STATUS,     status.name());
		if(filename != null)
		{
			bcast.putExtra(Radio192165_PlaylistManager.EXTRA_FILENAME,   filename);
		}
		if(playlistId != null)
		{
			bcast.putExtra(Radio192165_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
		}

		sendBroadcast(bcast);

	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the running service; EXPANDING counts as busy for both the loading and the saving checks.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish: only a pending or running loader under any other
		// status is marked cancelled, and a busy expander is cancelled.
		if(status != PlaylistStatus.SAVING
			&& playlistFile != null
			&&(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(playlistExpander != null
			&&(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread, one
	 * Intent at a time. The IntentService stops itself when all requests have
	 * been handled.
	 *
	 * @param intent
	 *          The value passed to {@link
	 *          android.content.Context#startService(android.content.Intent)}.
	 */
	@SuppressWarnings("null")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

				if(filename == null
					|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist ret = loadPlaylist(filename, maxAge);

					// Any cancel source wins over a result, so a playlist that finished loading
					// just before CANCEL is discarded and not published.
					if(cancelled
						||(playlistFile != null && playlistFile.isCancelled())
						||(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(ret != null)
					{
						if(ret != null)
						{
							Intent bcast = new Intent();
							bcast.setAction(ACTION_PLAYLIST_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = ret;

							bcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(bcast);
						}
					}
					else
					{
						// Reached for stale, missing or unreadable files and for a failed load;
						// EXTRA_STATUS carries whatever status loadPlaylist left, for example
						// STALE or NOT_FOUND.
						Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);

						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcast);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;

				if(pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist ret = null;
					// Taken from the source playlist so that error broadcasts can name it even
					// when no new playlist is built.
					String playlistId = pl.id;

					// Each extra defaults to 0 when absent; the four ids name string arrays that
					// are passed side by side to the expander.
					int filesId   = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					int titlesId  = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					int descrsId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving happens only when it was requested and the filename is not empty. A
					// missing filename still yields true here, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

					// A CANCEL received before this request started stops the expansion before any
					// resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if(playlistExpander != null)
							{
								String [] files   = resources.getStringArray(filesId);
								String [] titles  = resources.getStringArray(titlesId);
								String [] descrs  = resources.getStringArray(descrsId);
								String [] types   = resources.getStringArray(typesId);

								// The expanded playlist inherits these properties from the source
								// playlist; id and name go in through the constructor.
								playlistExpander.basePath     = pl.basePath;
								playlistExpander.genre        = pl.genre;
								playlistExpander.artist       = pl.artist;
								playlistExpander.format       = pl.format;

								ret = playlistExpander.expand(files, titles, descrs, types).build();
							}
						}
					}

					// Checked after expand returns, so a cancel that arrives during expansion is
					// reported instead of the result.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(ret != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if(ret != null)
						{
							Intent bcast = new Intent();
							bcast.setAction(ACTION_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = ret;

							bcast.putExtra(EXTRA_PLAYLIST_ID, ret.id);

							sendBroadcast(bcast);
						}

						// Saving runs after the EXPANDED broadcast, so listeners get two
						// broadcasts, expanded and then saved or error, while the status moves
						// from EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if(save)
						{
							savePlaylist(ret, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; when nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each Intent arrives, before IntentService queues it, so CANCEL
	 * takes effect while the worker is still busy with an earlier request. The CANCEL Intent is
	 * still passed to super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
