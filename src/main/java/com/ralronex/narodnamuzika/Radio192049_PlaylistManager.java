/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader and checks its age. An EXPAND intent builds a new playlist from
 * the current one plus string-array resources through Playlist.PlaylistExpander. A SAVE intent
 * writes the current playlist to a file. Results go out as broadcasts with the default category.
 * The static currentPlaylist is what EXPAND and SAVE work on, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Each step records a PlaylistStatus both in a field and
 * in private shared preferences, which the static helpers read. A CANCEL intent is acted on in
 * onStartCommand by flagging the loader and expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Реализация IntentService для загрузки/разворачивания/сохранения списков воспроизведения.
 * 
 * Загружает/сохраняет списки воспроизведения и разворачивает их в фоновом режиме.
 */
public class Radio192049_PlaylistManager extends IntentService
{
	/**
	 * Loader of the latest load or save, replaced on each call. onDestroy and onStartCommand read
	 * it on the main thread to set its state to CANCELLED while it may be working on the worker
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader storage;

	/**
	 * Expander of the latest EXPAND request. It is kept so that onDestroy and a CANCEL intent can
	 * call cancel() from the main thread while expand() runs on the worker thread. It stays set
	 * after that request ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// текущий список воспроизведения
	private static Playlist currentPlaylist = null;
	
	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Set only by a CANCEL intent and never cleared. Once set, every later LOAD and EXPAND handled
	 * by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Private preferences file that holds the status name under PREFS_STATUS. It lets getStatus
	 * answer without reaching the service.
	 */
	private static final String PREFS = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.LOAD";
	/**
	 * Maximum file age for LOAD, in milliseconds. It defaults to one day (1000*60*60*24 =
	 * 86,400,000), and zero or less skips the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null. The reason is left in status as STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader was cancelled or failed, status stays at the LOADING that
	 * onHandleIntent set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if(storage != null)
		{
			try
			{
				// The clock is read before load(), so time spent reading the file is not added to
				// its age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				
				if(!storage.isCancelled() && !storage.hasFailed())
				{
					// Example: with maxAge 86,400,000, a timestamp 90,000,000 ms old gives STALE.
					// A negative age, meaning a timestamp in the future, is also STALE unless
					// maxAge <= 0.
					long age = currentTime - storage.timestamp;
					
					// если необходимо, проверить файл на просроченность
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH); 
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
private static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	// получить сохраненный статус списка воспроизведения
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS))
			 status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Supplies the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.SAVE"; 
	
	// сохранить список воспроизведения
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast with the filename. Only success sends
		// PLAYLIST_SAVED.
		if(playlist != null && filename != null && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
	
			storage = new Playlist.PlaylistLoader(playlist);
			if(storage == null)
				return;
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// отправить сообщение, что файл успешно сохранен
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error status and the error broadcast below.
				return;
			}
			catch(IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// записать и сохранить текущий статус службы
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcasts from this instance, and the stored name feeds the static
		// helpers in any component.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously on the calling thread, so the status is stored
				// before any broadcast sent after this call.
				editor.commit();
			}
		}
	}
	
	private static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * One ERROR action covers every failure and cancel, and receivers tell them apart by
	 * EXTRA_STATUS. That extra is taken from the status field, so setStatus must be called first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	private static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the stored status, so the answer keeps its last value after the service
	 * has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio192049_PlaylistManager()
	{
	    // Name given to the IntentService worker thread.
	    super("Radio192049_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * The loader is cancelled only when no save is in progress, so a running save is left to
	 * finish. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// остановить загрузку, выставив соответствующий флаг
		if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time in arrival order, so
	 * LOAD, EXPAND and SAVE never overlap here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A missing or empty filename gives ERROR_LOADING without creating a loader.
				if(filename != null && !"".equals(filename))
				{
					// загрузка нового списка воспроизведения
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is detected from the CANCEL flag, the loader's state, or
					// whatever expander an earlier EXPAND left behind.
					if(!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// сохранить и разослать по всем ресиверам
						if(playlist != null)
 						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so
							// receivers calling getCurrentPlaylist already see it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader failed without an exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist finalPlaylist = getCurrentPlaylist();
				if(finalPlaylist != null)
				{
					String finalPlaylistId = finalPlaylist.id;
					
					// Each extra is a string-array resource id, and an absent extra reads as 0.
					final int playlist_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int futureTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int futureDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int futureTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A CANCEL received before this point stops the request before any resources
					// are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, finalPlaylistId);
						return;
					}
					else
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The expander starts from the id and name of the current playlist,
							// and the lines below carry over the rest of its metadata.
							expander = new Playlist.PlaylistExpander(finalPlaylist.id, finalPlaylist.name);
							if(expander != null)
							{
								String[] files = resources.getStringArray(playlist_files);
								String[] titles = resources.getStringArray(futureTitles);
								String[] descriptions = resources.getStringArray(futureDescriptions);
								String[] trackTypes = resources.getStringArray(futureTypes); 
								
								// перенести параметры текущего списка воспроизведения
								expander.name = finalPlaylist.name;
								expander.basePath = finalPlaylist.basePath;
								expander.source = finalPlaylist.source;
								expander.format = finalPlaylist.format;
								// expand() can be stopped from the main thread through cancel();
								// build() then produces the new playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence over a built playlist. Otherwise the new
					// playlist becomes current and is announced by id. An optional save then moves
					// the status on to SAVED or ERROR_SAVING.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, finalPlaylistId);
					}
					else if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						if(saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						// A null result, such as when getResources() gave null, ends as
						// ERROR_EXPANDING with the source playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, finalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// SAVE always uses currentPlaylist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// отмена обрабатывается в onStartCommand()
			}
		}		
    }
	
	// действие - отменить любую текущую работу по загрузке, разворачиванию или сохранению списка воспроизведения
	private static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192049.PlaylistManager.action.CANCEL";
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
	 * a load or expand already running on the worker thread. The CANCEL intent is still passed on
	 * and reaches onHandleIntent, where it does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// вызывает IntentService.onStart(), который вызывает onHandleIntent()
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
			if(storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	
}
