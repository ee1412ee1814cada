/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome by broadcast. Every step records a
 * PlaylistStatus twice: in the status field and in a private SharedPreferences file, so the static
 * query helpers can read progress from any context. The static currentPlaylist passes results
 * between steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand on the main thread, which raises the cancelled flag and cancels the
 * active loader and expander; the worker checks these afterwards.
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

public class Radio192057_PlaylistManager extends IntentService
{
	/**
	 * Static, so the last loaded or expanded playlist stays available through getCurrentPlaylist
	 * after this service instance is gone.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;


	public Radio192057_PlaylistManager ()
	{
		super ("Radio192057_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist ()
	{
		return Radio192057_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader ends uncancelled and without failure, and the file
	 * is fresh enough; otherwise it returns null. The loader is kept in the field so CANCEL or
	 * onDestroy can stop it mid-load. A cancelled or failed load leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		this.loader = new Playlist.PlaylistLoader ();

		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when this request
				// began.
				long now = System.currentTimeMillis ();
				this.loader.load (this, filename);

				if (!this.loader.isCancelled ())
				{
					if (!this.loader.hasFailed ())
					{
						// A non-positive maxAgeMillisecs disables the freshness check
						long playlistAge = now - this.loader.timestamp;

						// Example: with the default maxAge of one day (86,400,000 ms), a file
						// stamped two hours earlier has age 7,200,000 and is FRESH. A file stamped
						// 25 hours earlier is STALE, as is one stamped after now (negative age),
						// and either gives null.
						if ( (maxAgeMillisecs > 0) && ( (playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
						{
							this.setStatus (PlaylistStatus.STALE);
							loadedPlaylist = null;
						}
						else
						{
							loadedPlaylist = this.loader.getPlaylist (this);
							this.setStatus (PlaylistStatus.FRESH);
						}
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				this.setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace ();
				this.setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}


		return loadedPlaylist;
	}


	/**
	 * Reads the value written by setStatus and gives UNKNOWN when nothing is stored yet; the
	 * preference file name must match the one used there. If the stored text names no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null)
		{
			if (sharedPref.contains ("STATUS")) status = PlaylistStatus.valueOf (sharedPref.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		}

		return status;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		Radio192057_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Writes through a PlaylistLoader built around the playlist. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if ( (playlist != null) && (filename != null) && (!"".equals (filename)))
		{
			this.setStatus (PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader (playlist);

			if (this.loader == null) return;

			try
			{
				this.loader.save (this, filename);
				this.setStatus (PlaylistStatus.SAVED);

				final Intent broadcast = new Intent ();
				broadcast.setAction ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory (Intent.CATEGORY_DEFAULT);
				broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast (broadcast);


				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace ();
			}
		}
		this.setStatus (PlaylistStatus.ERROR_SAVING);
		this.broadcastError (filename, null);
	}


	/**
	 * commit writes synchronously on the calling thread, so a later loadStatus call sees the new
	 * value.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPref =  this.getSharedPreferences ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit ();

			if (editor != null)
			{
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra, so every caller sets the status before
	 * calling this; filename and playlist id are attached only when non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcast = new Intent ();
		broadcast.setAction ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name ());
		if (filename != null) broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.sendBroadcast (broadcast);
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return (Radio192057_PlaylistManager.loadStatus (context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Reads the persisted value rather than the instance field, so any component can ask without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus currentStatus = Radio192057_PlaylistManager.loadStatus (context);
		return ( (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus currentStatus = Radio192057_PlaylistManager.loadStatus (context);
		return ( (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}

	@Override
	public void onDestroy ()
	{
		/* Do not cancel if saving */
		if (this.status != PlaylistStatus.SAVING)
		{
			if ( (this.loader != null) && (this.loader.isPending () || this.loader.isRunning ())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status, through its own cancel method.
		if ( (this.expander != null) && (this.expander.isPending () || this.expander.isRunning ())) this.expander.cancel ();

		super.onDestroy ();

	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.LOAD".equals (action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				this.setStatus (PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without the extra, maxAge defaults to one day.
				final long maxAge = intent.getLongExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ( (filename != null) && (!"".equals (filename)))
				{
					Playlist playlist = this.loadPlaylist (filename, maxAge);

					// Three signals count as cancellation: the flag set by CANCEL, a cancelled
					// loader, or a cancelled expander. The expander field persists from any
					// earlier EXPAND request, so its state is checked here too.
					if (this.cancelled == false && ( (this.loader == null) || (!this.loader.isCancelled ())) && ( (this.expander == null) || (!this.expander.isCancelled ())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent ();
								broadcast.setAction ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory (Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load; otherwise the previous playlist stays.
								Radio192057_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

								this.sendBroadcast (broadcast);
							}
						}
						else
						{
							// STATUS says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed without throwing.
							Intent broadcast = new Intent ();
							broadcast.setAction ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name ());
							broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

							this.sendBroadcast (broadcast);
						}
					}
					else
					{
						this.setStatus (PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError (filename, null);
					}

				}
				else
				{
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (filename, null);
				}

			}
			else if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.EXPAND".equals (action))
			{
				this.setStatus (PlaylistStatus.EXPANDING);

				Playlist playlist = Radio192057_PlaylistManager.currentPlaylist;

				if (playlist != null)
				{
					// The id is captured before expansion so error broadcasts still name the
					// playlist if expansion leaves playlist null.
					final String playlistId = playlist.id;

					final int filesArrayResId = intent.getIntExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string test, so with SAVE_AFTER_EXPANDING
					// set it reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean savePlaylistIfExpansionCompleted = (!"".equals (filename)) && intent.getBooleanExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before this point ends the request with currentPlaylist
					// untouched.
					if (this.cancelled)
					{
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources ();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander (playlist.id,playlist.name);

							if (this.expander != null)
							{
								String[] fileNames = resources.getStringArray (filesArrayResId);
								String[] titles = resources.getStringArray (titlesArrayResId);
								String[] descriptions = resources.getStringArray (descriptionsArrayResId);
								String[] trackTypes = resources.getStringArray (trackTypesArrayResId);


								// The current index is read before expanding and set on the built
								// playlist, and repeat and shuffle modes are copied, so position
								// and modes carry over to the expanded list.
								final int currentTrackIndex = playlist.getCurrentIndex ();
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.shuffleMode = playlist.shuffleMode;

								playlist = this.expander.expand (fileNames,titles,descriptions,trackTypes).build ();
								playlist.setCurrentIndex (currentTrackIndex);
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING and currentPlaylist keeps the unexpanded playlist.
					if ( (this.expander != null) && (this.expander.isCancelled ()))
					{
						// Cancelled
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						this.setStatus (PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcast = new Intent ();
							broadcast.setAction ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							Radio192057_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast (broadcast);
						}

						// Saving runs after the EXPANDED broadcast and moves the stored status on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylistIfExpansionCompleted) this.savePlaylist (playlist, filename);
					}
					else
					{
						this.setStatus (PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError (null, playlistId);
					}
				}
				else
				{
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
				}
			}
			// saves the current playlist
			else if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.SAVE".equals (action))
			{
				// savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				this.setStatus (PlaylistStatus.SAVING);
				this.savePlaylist (Radio192057_PlaylistManager.currentPlaylist, intent.getStringExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.CANCEL".equals (action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Cancel requests are handled immediately instead of waiting in the queue
		if ( (intent != null) && "com.ralronex.narodnamuzika.Radio192057.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
		{
			// The flag is never cleared in this instance, so any LOAD or EXPAND still queued ends
			// as cancelled. The CANCEL intent itself is still passed to super and later reaches
			// onHandleIntent, where it does nothing.
			this.cancelled = true;

			if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel ();

			this.stopSelf ();
		}

		return super.onStartCommand (intent, flags, startId);
	}

}
