/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast intent, and commits a status name to shared preferences so
 * other components can check progress through the static readers. LOAD reads a file through a
 * loader and checks its age. EXPAND builds a new playlist from the stored one plus four
 * string-array resources, and can then save it. SAVE writes the stored playlist. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the current loader and expander
 * and stops the service, while the static playlist field carries results between requests and
 * callers.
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

/**
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */

public class Radio192224_PlaylistManager extends IntentService {

  /**
   * The playlist from the last successful load or expand. It is static so it outlives each service
   * instance, and it is the input that EXPAND and SAVE work on.
   */
  private static Playlist loadedPlaylist;

  /**
   * The loader and expander are volatile because onHandleIntent replaces them on the worker
   * thread, while onStartCommand and onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this, and nothing in this class clears it. Once set, a later LOAD or
   * EXPAND on the same instance reports cancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * An in-memory copy of the last status written by setStatus. The error and not-loaded broadcasts
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio192224_PlaylistManager() {
    super("Radio192224_PlaylistManager");
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Tries to load a Playlist from file.
   * 
   * @param filename
   *          The filename to load.
   * @param maxAge
   *          0 or less means the age is not checked, a positive number is millisecs.
   * @return The loaded playlist, or null if nothing was loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    
    //for quick stop
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // computed age.
        long nowMillis = System.currentTimeMillis();
        loader.load(this, filename);

        // A cancelled or failed load sets no status here and returns null, so the status stays as
        // the caller left it. For LOAD that is LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long storedAge = nowMillis - loader.timestamp;

          // Playlist is too old
          if (maxAge > 0 && (storedAge < 0 || storedAge > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
          }
        }
        
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;    
  }
  
  /**
   * Returns the status last committed by setStatus, or UNKNOWN if none is stored. valueOf throws
   * if the stored string is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(
      "com.ralronex.narodnamuzika.Radio192224.PlaylistManager", 
      Context.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains("STATUS")) {
      String strValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(strValue);
    }
    
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
   * broadcast. A successful save broadcasts PLAYLIST_SAVED and returns early. An IOException falls
   * through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      //for quick stop
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
      
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
        
        return;
        
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    //anything below means errors happened
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is updated first, then commit() writes synchronously. A readStatus from another
   * component therefore sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    
    SharedPreferences prefs = this.getSharedPreferences(
      "com.ralronex.narodnamuzika.Radio192224.PlaylistManager", 
      Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status name under the ERROR action. The filename and playlist id extras are
   * added only when non-null, so receivers must allow for them being absent.
   */
  private void broadcastError(final String filename, final String listId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    if (listId != null) broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", listId);
    sendBroadcast(broadcastIntent);
  }

  /**
   * The three checks below read the persisted status, not this instance's field, so they work from
   * any context. EXPANDING counts as true in both combined checks.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (
      status == PlaylistStatus.LOADING || 
      status == PlaylistStatus.EXPANDING 
    );
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (
      status == PlaylistStatus.SAVING || 
      status == PlaylistStatus.EXPANDING 
    );
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    //the loader is cancelled only if data saving has not started
    if (
      status != PlaylistStatus.SAVING &&
      loader != null && 
      (loader.isPending() || loader.isRunning())
    ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    // The expander is cancelled whenever it is still pending or running, whatever the status.
    if (
      expander != null && 
      (expander.isRunning() || expander.isPending()) 
    ) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
        // defaults to one day
        final long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
    
          // Cancellation takes priority over the result: a loaded playlist is dropped and reported
          // as CANCELLED_LOADING. An expander left cancelled by an earlier EXPAND on this instance
          // also triggers this branch.
          if (cancelRequested || 
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
    
          } else {
            if (playlist != null) {
              //something must have been loaded
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The static field is set before the broadcast, so receivers can read it through
                // getLoadedPlaylist.
                loadedPlaylist = playlist;
                
                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, or
              // LOADING when the loader failed without raising an exception.
              broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
          
        } else {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      
      } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expanding needs a playlist already stored here, either by an earlier successful LOAD or
        // by setLoadedPlaylist.
        final Playlist playlist = loadedPlaylist;
        
        if (playlist != null) {
          final String listId = playlist.id;
          
          // Each id defaults to 0, which getStringArray cannot resolve, so all four resource ids
          // must be supplied.
          final int filesArray = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesArray = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descsArray = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int typesArray = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
          // A missing filename is not empty, so saveAfter can still be true. savePlaylist then
          // rejects the null name and reports ERROR_SAVING after the EXPANDED broadcast.
          final boolean saveAfter = (!"".equals(filename) && 
            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          Playlist expanded = null;
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
            
          } else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                final String[] files = res.getStringArray(filesArray);
                final String[] titles = res.getStringArray(titlesArray);
                final String[] descs = res.getStringArray(descsArray);
                final String[] types = res.getStringArray(typesArray);
                
                expander.basePath = playlist.basePath;
                expander.format = playlist.format;

                expander.genre = playlist.genre;
                expander.artist = playlist.artist;
                
                // The four arrays are passed in the order files, titles, descriptions, types, and
                // build() produces the new playlist.
                expanded = expander.expand(files, titles, descs, types).build();
              }
            }
          }
          
          // Cancellation is checked after expand returns, so a cancelled expansion is reported as
          // CANCELLED_EXPANDING even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, listId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            
            if (expanded != null) {
            
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // The expanded playlist replaces the stored one before the broadcast and before the
              // optional save, so the save writes the expanded list.
              loadedPlaylist = expanded;
              
              broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(broadcastIntent);
            }
            
            if (saveAfter) savePlaylist(expanded, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, listId);
          }
        
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.SAVE".equals(action)) {
        // SAVING is set here as well as inside savePlaylist, so onDestroy will not cancel the
        // loader once this request has started.
        setStatus(PlaylistStatus.SAVING);
        
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        
      } else if ("com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier request is still running. The super call still queues it, and onHandleIntent ignores
    // it.
    if (intent != null && "com.ralronex.narodnamuzika.Radio192224.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

      cancelRequested = true;
      //for quick stop
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }


}
