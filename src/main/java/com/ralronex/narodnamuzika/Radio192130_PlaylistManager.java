/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. Each step records its status in a private SharedPreferences file, which the
 * static helpers read back. Each outcome is announced by broadcast. CANCEL is intercepted in
 * onStartCommand on the calling thread, so it can flag and stop the active loader or expander
 * while queued work is still running. The static currentPlaylist is the state these steps share: a
 * successful load or expansion replaces it, and EXPAND and SAVE read it.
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

public class Radio192130_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance and can be read by callers through
	 * getCurrentPlaylist. It is replaced only on a successful load or expansion, or directly
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand. It is checked after loading and before expanding.
	 */
	private volatile boolean cancelled;

	public Radio192130_PlaylistManager()
	{
		super("Radio192130_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the loader finishes neither cancelled nor failed and the file is
	 * young enough. For example, with a one-day limit (86,400,000 ms), a file stamped 2 hours ago
	 * has an age of 7,200,000 ms and gives FRESH. A zero or negative limit skips the age test. A
	 * timestamp in the future gives a negative age and counts as STALE. A cancelled or failed load
	 * without an exception returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxage_ms)
	{
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		long lastmodified;
		long currentTime;
		long age;
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from when the request
				// began rather than after a slow read.
				currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled())
						&& (!playlistLoader.hasFailed()))
				{
					lastmodified = playlistLoader.timestamp;
					age = currentTime - lastmodified;
					if ((maxage_ms <= 0) || ((age >= 0) && (age <= maxage_ms)))
					{
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				} // if in a valid state
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught before IOException, so a missing file is
				// reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	} // loadPlaylist

	/**
	 * Reads the same preferences file and key that setStatus writes, so any component sees the
	 * last status written by any instance. It gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences pmsp = cw
				.getSharedPreferences(
						"com.ralronex.narodnamuzika.Radio192130.PlaylistManager",
						Context.MODE_PRIVATE);
		if ((pmsp != null) && (pmsp.contains("STATUS")))
		{
			ps = PlaylistStatus.valueOf(pmsp.getString(
					"STATUS", PlaylistStatus.UNKNOWN
							.name()));
		}
		return ps;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. Invalid input or an IOException ends
	 * in ERROR_SAVING plus an ERROR broadcast carrying the filename. The new saving loader
	 * replaces playlistLoader, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent parIntent = new Intent();
				parIntent
						.setAction("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.broadcast.PLAYLIST_SAVED");
				parIntent.addCategory(Intent.CATEGORY_DEFAULT);
				parIntent.putExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(parIntent);
				// The return skips the shared failure path below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		} // valid data
			// failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist

	/**
	 * The in-memory field comes first so the broadcasts built right after read the new status.
	 * commit writes synchronously, which is acceptable here because this runs on the worker
	 * thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences pmsp = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192130.PlaylistManager",
				Context.MODE_PRIVATE);
		if (pmsp != null)
		{
			SharedPreferences.Editor pmspe = pmsp.edit();
			if (pmspe != null)
			{
				pmspe.putString("STATUS",
						newStatus.name());
				pmspe.commit();
			}
		}
	} // setStatus

	/**
	 * The STATUS extra copies this.status, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent parIntent = new Intent();
		parIntent
				.setAction("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.broadcast.ERROR");
		parIntent.addCategory(Intent.CATEGORY_DEFAULT);
		parIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null)
		{
			parIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null)
		{
			parIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(parIntent);
	} // broadcastError

	static boolean isExpanding(ContextWrapper cw)
	{
		boolean expanding = false;
		PlaylistStatus playlistStatus = Radio192130_PlaylistManager
				.readStatus(cw);
		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Like isExpanding, these helpers read only the persisted status, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus playlistStatus = Radio192130_PlaylistManager
				.readStatus(cw);
		if ((playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING))
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus playlistStatus = Radio192130_PlaylistManager
				.readStatus(cw);
		if ((playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING))
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of saving is not cancelled, so an interrupted save cannot leave a
		// partial file. The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null)
					&& ((playlistLoader.isRunning()) || (playlistLoader
							.isPending())))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isPending()) || (playlistExpander
						.isRunning())))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// LOAD uses a default maximum age of one day when the extra is absent.
			if ("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				long maxage_ms = intent.getLongExtra(
						"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails straight away with ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist p = loadPlaylist(filename, maxage_ms);
					// A loader or expander already marked cancelled at this point is treated as a
					// cancellation, not as a result.
					if ((cancelled)
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist. The status stays FRESH as set
						// by loadPlaylist.
						if (p != null)
						{
							if (p != null)
							{
								Intent parIntent = new Intent();
								parIntent
										.setAction("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.broadcast.PLAYLIST_LOADED");
								parIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								parIntent
										.putExtra(
												"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(parIntent);
							} // success
						} // result returned
						else
						{
							// The STATUS extra tells receivers why loading failed, for example
							// STALE or NOT_FOUND. It still reads LOADING if the loader failed
							// without an exception.
							Intent parIntent = new Intent();
							parIntent
									.setAction("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							parIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							parIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
											this.status.name());
							parIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(parIntent);
						} // failure
					} // not cancelled
				} // filename valid
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // load playlist
			else if ("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist original = Radio192130_PlaylistManager.currentPlaylist;
				if (original != null)
				{
					String playlistId = original.id;
					Resources res = null;
					// Each of the four resource ids defaults to 0 when its extra is missing.
					int files_res_id = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titles_res_id = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptions_res_id = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int track_types_res_id = intent
							.getIntExtra(
									"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is considered only for a non-empty filename. A null filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent
								.getBooleanExtra(
										"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// Checking for cancellation here avoids reading resources and expanding after
					// a CANCEL has already arrived.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else
					{
						if (original != null)
						{
							res = getResources();
							if (res != null)
							{
								// The expander starts from the original's id and name, and then
								// receives its artist, genre and source.
								playlistExpander = new Playlist.PlaylistExpander(
										original.id,
										original.name);
								if (playlistExpander != null)
								{
									String[] filenames = res
											.getStringArray(files_res_id);
									String[] titles = res
											.getStringArray(titles_res_id);
									String[] descriptions = res
											.getStringArray(descriptions_res_id);
									String[] track_types = res
											.getStringArray(track_types_res_id);
									playlistExpander.artist = original.artist;
									playlistExpander.genre = original.genre;
									playlistExpander.source = original.source;
									// The base path is copied from the original playlist, so
									// relative track files resolve as they did before.
									playlistExpander.basePath = original.basePath;
									p = playlistExpander
											.expand(
													filenames,
													titles,
													descriptions,
													track_types)
											.build();
								} // playlistExpander object created
							} // resources available
						} // original playlist available
					} // not cancelled
					// A cancellation that reaches the expander during expand wins over any result
					// it built.
					if ((playlistExpander != null)
							&& (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent parIntent = new Intent();
							parIntent
									.setAction("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							parIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before broadcasting, so receivers see
							// the expanded playlist. Its id goes in the extra.
							currentPlaylist = p;
							parIntent
									.putExtra(
											"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
											p.id);
							sendBroadcast(parIntent);
						} // result returned
						// Saving comes after the EXPANDED broadcast, and it moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // expand playlist
			else if ("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.action.SAVE"
					.equals(action))
			{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// cancellation is handled in onStartCommand
			} // cancel playlist
		} // intent valid
	} // onHandleIntent

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is busy. The CANCEL intent is still passed to super, so it later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null)
				&& ("com.ralronex.narodnamuzika.Radio192130.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // playlist loader valid
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		} // intent valid
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
} // class
