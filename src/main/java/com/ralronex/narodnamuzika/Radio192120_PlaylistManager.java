/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads through getPlaylist.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can check progress from any
 * ContextWrapper. Results go out as broadcasts: PLAYLIST_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, or ERROR carrying the status name. A CANCEL intent is
 * handled at once in onStartCommand, which sets a flag and cancels any loader or expander that is
 * running.
 */
package com.ralronex.narodnamuzika;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192120_PlaylistManager extends IntentService
{

  /**
   * Loading playlists and expanding
   */
  public Radio192120_PlaylistManager()
  {
    super("Radio192120_PlaylistManager");
  }

  /**
   * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
   * nothing clears it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load or save; onStartCommand and onDestroy reach into it from the main thread
   * to cancel work in progress.
   */
  private volatile PlaylistLoader loader;

  private volatile PlaylistExpander expander;

  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
   * broadcast report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so the playlist outlives this service instance and other components in the same
   * process can read it; EXPAND and SAVE work on whatever it holds.
   */
  private static Playlist currentPlaylist;

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the saved playlist only when the load was neither cancelled nor failed and the
   * playlist is not older than maxAgeMS. Otherwise it returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING, or with the status unchanged if the loader was cancelled or failed without
   * throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS)
  {
    Playlist playlist = null;

    loader = new PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before loading, so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();

        // FileNotFoundException is caught before its superclass IOException, so a missing file is
        // reported as NOT_FOUND and not as ERROR_LOADING.
        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed())
        {
          boolean stale = false;

          long diff = now - loader.timestamp;

          // A maxAgeMS of zero or less turns the age check off. With the one-day default of
          // 86,400,000 ms, a timestamp 90,000,000 ms old gives a diff above the limit, so the
          // playlist is STALE; a timestamp ahead of the clock gives a negative diff and is also
          // stale.
          if (maxAgeMS > 0)
          {
            if (diff < 0 || diff > maxAgeMS)
            {
              stale = true;
            }
          }

          if (stale)
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // no saved playlist exists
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

  /**
   * Reads the status that setStatus persisted, so callers in other components see the service's
   * progress; returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException
   * if the stored text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192120.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
   * broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new PlaylistLoader(playlist);

      if (loader == null)
        return;

      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();

        intent.setAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            filename);

        this.sendBroadcast(intent);

        // Returning here keeps the success path from falling through to the error status and
        // broadcast below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // The status is set before broadcastError because that broadcast reads the status field for
    // its STATUS extra.
    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename,null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences preferences = this
        .getSharedPreferences(
            "com.ralronex.narodnamuzika.Radio192120.PlaylistManager",
            Context.MODE_PRIVATE);

    if (preferences != null)
    {
      Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString(
            "STATUS",
            status.name());

        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows, and a receiver calling getStatus sees it.
        editor.commit();
      }
    }
  }
  
  /**
   * STATUS is always attached; FILENAME and PLAYLIST_ID are added only when non-null, so receivers
   * must treat both as optional.
   */
  private void broadcastError(String filename,String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.ERROR");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
        status.name());

    if (filename != null)
    {
      intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
          filename);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    
    this.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    // Like isLoading, this also returns true while EXPANDING.
    return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // If we're saving no cancelling please!
    if (status != PlaylistStatus.SAVING)
    {
      // A pending or running loader is cancelled by writing its state field directly.
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while
    // onHandleIntent is still busy on the worker thread.
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
        {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null)
        {
          expander.cancel();
        }
        
        stopSelf();
      }
    }
    
    // CANCEL intents are still passed to super and queued, but onHandleIntent matches no branch
    // for them.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent
            .getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

        // Without this extra, playlists older than one day (AlarmManager.INTERVAL_DAY) count as
        // stale.
        long maxAgeMS = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
            AlarmManager.INTERVAL_DAY);

        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename,null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMS);

          // Cancellation is checked first, so a playlist that was read before a CANCEL arrived is
          // still discarded.
          if (cancelled || loader != null && loader.isCancelled() || expander != null &&
              expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();

              loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_LOADED");

              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Set before sending, so receivers that call getPlaylist in response find the new
              // playlist.
              currentPlaylist = playlist;
              
              loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                  filename);

              this.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // Reached for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader failed
            // without an exception; in that case the STATUS extra reads LOADING.
            Intent notFoundIntent = new Intent();

            notFoundIntent.setAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);

            notFoundIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
                status.name());

            notFoundIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                filename);

            this.sendBroadcast(notFoundIntent);
          }
        }
      }
      else if("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND needs a playlist already loaded or installed through setPlaylist; with none, it
        // ends in ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        
        if(playlist != null)
        {
          // Captured before expansion so that the error broadcasts name the playlist being
          // expanded.
          String playlistId = playlist.id;
          
          // All four resource ids must be supplied: the default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descrResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
          
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        
          if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlist.id);
            return;
          }
          else if(playlist == null)
          {
            
          }
          else
          {
            Resources resources = this.getResources();
            
            if(resources != null)
            {
              expander = new PlaylistExpander(playlist.id, playlist.name);
              
              if(expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descrs = resources.getStringArray(descrResId);
                String[] trackTypes = resources.getStringArray(typesResId);
                
                expander.basePath = playlist.basePath;
                expander.artist = playlist.artist;
                expander.format = playlist.format;
                expander.source = playlist.source;
                
                // Replaces the local playlist with the one built from the four arrays;
                // currentPlaylist keeps the old playlist until the success branch below.
                playlist = expander.expand(files, titles, descrs, trackTypes).build();
              }
              else playlist = null;
            }
            else playlist = null;
          }
          
          // A cancel takes precedence over a result, so a cancelled expansion never replaces
          // currentPlaylist.
          if(expander != null && expander.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistId);
          } else if(playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            
            if(playlist != null){
              Intent loadedIntent = new Intent();

              loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;
              
              loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id);

              this.sendBroadcast(loadedIntent);
            }
            
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then to SAVED or ERROR_SAVING.
            if(saveAfterExpanding){
              savePlaylist(playlist, filename);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      }
      else if ("com.ralronex.narodnamuzika.Radio192120.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");

        // With no current playlist, this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
    }
  }

}
