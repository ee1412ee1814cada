/*
 * Runs playlist work on an IntentService worker thread, one request at a time. A LOAD intent reads
 * a named playlist file and keeps it only if its timestamp is within a maximum age. An EXPAND
 * intent rebuilds the shared current playlist from four string-array resources and can then save
 * it, and a SAVE intent writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static status
 * queries work from any context. Outcomes go out as default-category broadcasts, and a CANCEL
 * intent is acted on in onStartCommand by flagging the loader and expander that later steps check.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192176_PlaylistManager extends IntentService
{
  /**
   * Private preferences file and key under which setStatus stores the status name, so code without
   * this service instance can read progress through getStatus.
   */
  private static final String PREFS                                = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager";
  private static final String PREFS_STATUS                         = "STATUS";

  /**
   * Actions the service accepts; CANCEL is intercepted in onStartCommand, while the others are
   * handled in turn on the worker thread.
   */
  private static final String ACTION_LOAD                          = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND                        = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE                          = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL                        = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.CANCEL";

  /**
   * Broadcast actions sent when a request ends; receivers tell outcomes apart by action and read
   * the extras below.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED     = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED      = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR               = "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys; FILENAME is read from requests and also echoed in broadcasts, STATUS and
   * PLAYLIST_ID only go out, and the rest only come in.
   */
  private static final String EXTRA_FILENAME                       = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS                         = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID                    = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS              = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID                   = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID                  = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID             = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Default freshness limit for LOAD when the request has no max-age extra: 24 × 60 × 60 × 1000 =
   * 86,400,000 ms, one day.
   */
  private static final long   MAX_DEFAULT_FRESH_AGE_MILLISECS      = 86400000L;

  /**
   * Static so the loaded playlist outlives this service instance, which stops once its queue is
   * empty; EXPAND and SAVE both start from it.
   */
  private static Playlist                             currentPlaylist  = null;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
   * set it stays true for the life of this instance.
   */
  private volatile boolean                            cancelled        = false;
  /**
   * Handles to the work in progress, kept in fields so onStartCommand and onDestroy can cancel
   * them from the main thread.
   */
  private volatile Playlist.PlaylistExpander          playlistExpander = null;
  private volatile Playlist.PlaylistLoader            playlistFile     = null;
  /**
   * Last status set by this instance; broadcasts report it, and onDestroy checks it to leave a
   * save in progress alone.
   */
  private volatile PlaylistStatus                     status           = PlaylistStatus.UNKNOWN;


  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }


  /**
   * Returns UNKNOWN when no status has ever been stored; valueOf would throw on a stored string
   * that is not a constant name, but setStatus only ever stores name().
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(PREFS_STATUS))
    {
      result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }


  /**
   * EXPANDING counts here and also in isSaving, so during an expand both queries return true.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }


  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }


  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }


  /**
   * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
   */
  static void setPlaylist(Playlist playlist)
  {
    Radio192176_PlaylistManager.currentPlaylist = playlist;
  }




  public Radio192176_PlaylistManager()
  {
    // Used to name the worker thread; important only for debugging.
    super("Radio192176_PlaylistManager");
  }


  @Override
  public void onCreate()
  {
    super.onCreate();
  }


  @Override
  public void onDestroy()
  {
    // A pending or running load is cancelled by setting the loader state directly, except while
    // status is SAVING, because savePlaylist reuses this same field for the save.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
    {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // The expander is cancelled whatever the status.
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }


  /**
   * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
   * processing happens on a worker thread that runs independently from other application logic. So, if this code takes a long
   * time, it will hold up other requests to the same Intent IntentService, but it will not hold up anything else. When all
   * requests have been handled, the IntentService stops itself, so you should not call stopSelf().
   *
   * @param intent The value passed to startService(Intent).
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the file is read; loadPlaylist may then replace it with FRESH,
        // STALE, NOT_FOUND or ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the one-day default applies; loadPlaylist treats zero or a negative
        // value as no limit.
        final long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_DEFAULT_FRESH_AGE_MILLISECS);

        // A null or empty filename skips loading and reports ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          final Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a playlist loaded just before a cancel
          // is dropped and never becomes currentPlaylist.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
              ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is made shared before the broadcast, so a receiver calling
              // getPlaylist sees it.
              currentPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);

              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // A null playlist without cancellation means stale, missing or failed; the status left
            // by loadPlaylist goes in the extra so receivers can tell which.
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_STATUS,   status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Works from the shared playlist; when there is none the request ends with ERROR_EXPANDING
        // and an error broadcast carrying no id.
        final Playlist playlist = currentPlaylist;

        if (playlist != null)
        {
          final String   playlistId           = playlist.id;
          // Each id defaults to 0 when its extra is absent; Resources.getStringArray throws
          // Resources.NotFoundException for an id that does not exist, so callers must supply all
          // four.
          final int      filesArrayId         = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
          final int      titlesArrayId        = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
          final int      descriptionsArrayId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int      trackTypesArrayId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,   0);
          final String   filename             = intent.getStringExtra(EXTRA_FILENAME);
          // Needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty; a null filename
          // passes this test, and savePlaylist then reports ERROR_SAVING.
          final boolean  saveAfterExpanding   = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist newPlaylist;

          // A cancel that arrived before the expand began stops the request here, reporting the
          // original playlist id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);

            return;
          }
          else if (playlist != null)
          {
            final Resources res = getResources();

            if (res != null)
            {
              // The expander goes into the field before expanding, so a CANCEL arriving during the
              // expand can reach it.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (playlistExpander != null)
              {
                final String[] files        = res.getStringArray(filesArrayId);
                final String[] titles       = res.getStringArray(titlesArrayId);
                final String[] descriptions = res.getStringArray(descriptionsArrayId);
                final String[] trackTypes   = res.getStringArray(trackTypesArrayId);

                // Base path, format, genre and artist are copied from the current playlist before
                // expand takes the four resource arrays.
                playlistExpander.basePath    = playlist.basePath;
                playlistExpander.format      = playlist.format;
                playlistExpander.genre       = playlist.genre;
                playlistExpander.artist      = playlist.artist;

                newPlaylist = playlistExpander.
                    expand(files, titles, descriptions, trackTypes).
                    build();
              }
              else
              {
                newPlaylist = null;
              }
            }
            else
            {
              newPlaylist = null;
            }
          }
          else
          {
            newPlaylist = null;
          }

          // A cancel during the expand takes priority over any result and leaves currentPlaylist
          // unchanged.
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (newPlaylist != null)
            {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the shared one before receivers are told.
              currentPlaylist = newPlaylist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

              sendBroadcast(broadcastIntent);
            }

            // The save runs on this same worker thread after the EXPANDED broadcast and moves the
            // status on to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(newPlaylist, filename);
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
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever playlist is currently shared; if there is none, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in overridden onStartCommand() method.
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread, before queuing, because onHandleIntent takes
    // requests one at a time and would reach it only after the current work had finished.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;

      if (playlistFile != null)
      {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }

      // The intent is still passed to the superclass below, and onHandleIntent does nothing for
      // CANCEL.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }


  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;

    // A fresh loader is stored in the field so that a cancel can reach it during the load.
    if ((playlistFile = new Playlist.PlaylistLoader()) != null)
    {
      try
      {
        // The clock is read before loading, so the age is measured from the start of the request.
        long whenLoadingBegan = System.currentTimeMillis();

        playlistFile.load(this, filename);

        // A cancelled or failed load stores no status here, leaving LOADING, and returns null.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
        {
          // Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before loading
          // began, the age is over the limit, giving STALE and a null playlist; a negative age,
          // from a future timestamp, is also stale.
          long ageSinceModified = whenLoadingBegan - playlistFile.timestamp;

          if ((maxAge <= 0) || ((ageSinceModified >= 0) && (ageSinceModified <= maxAge)))
          {
            // No age limit, or the file is fresh.
            playlist = playlistFile.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND, apart from other I/O errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }


  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
    // with an error broadcast.
    final boolean valid = (playlist != null) && (filename != null) && (!"".equals(filename));

    if (valid)
    {
      setStatus(PlaylistStatus.SAVING);

      // A loader wrapping the playlist does the writing; it takes the shared field, and onDestroy
      // leaves it alone while status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);

      if (playlistFile == null)
      {
        return;
      }

      try
      {
        playlistFile.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcastIntent);

        // Returning skips the error path below, which both the invalid case and an IOException
        // reach.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }


  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first for broadcasts, then the name is persisted with commit, which writes
    // at once on this worker thread so a following getStatus sees it.
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }


  /**
   * The status name in the extra identifies which step failed; filename and playlist id are added
   * only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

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

}
