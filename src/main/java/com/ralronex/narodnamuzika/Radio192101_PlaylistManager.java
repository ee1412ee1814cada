/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file, SAVE writes
 * one, and EXPAND builds a fuller playlist from four string-array resources and can save it
 * afterwards. Each outcome goes out as a broadcast, and the latest status is written to private
 * SharedPreferences so the static helpers can read it from any component. The playlist being
 * worked on sits in a static field that is shared across service instances; SAVE and EXPAND read
 * it, so they need a prior LOAD or setLoadedPlaylist. CANCEL is handled in onStartCommand on the
 * main thread, because queued intents reach onHandleIntent one at a time and a cancel would
 * otherwise wait behind the running job.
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

public class Radio192101_PlaylistManager extends IntentService {

  /**
   * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND in this instance
   * reports cancellation.
   */
  private volatile boolean cancelled = false;
  /**
   * Static so the playlist outlives a service instance; a successful LOAD or EXPAND replaces it.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader store = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns a playlist only if the loader neither failed nor was cancelled and the file is young
   * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
   * LOADING unchanged on failure or cancel.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    Playlist playlist = null;
    long currentMillis;
    
    // Assigned to the field before load so that a CANCEL arriving mid-load can mark this loader
    // cancelled.
    store = new Playlist.PlaylistLoader();
    if (store == null) { return playlist; }
    
    try {
      // The clock is read before loading, so the load's own duration is not counted in the file's
      // age.
      currentMillis = System.currentTimeMillis();
      store.load(this, playlistFilename);
      
      if (!(store.hasFailed() || store.isCancelled())) {
        long lastModifiedMillis = currentMillis - store.timestamp;
        // A maxAgeMillis of 0 or less skips the age check; a negative age (timestamp in the
        // future) counts as stale. Example: max 86400000, now 100000000, timestamp 10000000 gives
        // age 90000000, which is STALE.
        if ((maxAgeMillis > 0) &&
            ((lastModifiedMillis < 0) || (lastModifiedMillis > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
    } catch (FileNotFoundException fnfe) {
      // FileNotFoundException is a subclass of IOException, so this catch must come first for a
      // missing file to report NOT_FOUND.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Get last known status of PlaylistManager
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
    // Same preferences file and key as setStatus; returns UNKNOWN until a status has been written,
    // and valueOf throws if the stored name is not a PlaylistStatus constant.
    SharedPreferences prefs = cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192101.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      retStatus = PlaylistStatus.valueOf(statusName);
    }
    return retStatus;
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * Lets another component supply the playlist that the next SAVE or EXPAND will use.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
   * otherwise the status goes SAVING then SAVED, and PLAYLIST_SAVED is sent with the filename.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {
    if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces any loader left by an earlier LOAD; onDestroy leaves this one alone while the
    // status is SAVING.
    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) { return; }

    try {
      store.save(this, playlistFilename);
      setStatus(PlaylistStatus.SAVED);
      Intent brIntent = new Intent();
      brIntent.setAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_SAVED");
      brIntent.addCategory(Intent.CATEGORY_DEFAULT);
      brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
      sendBroadcast(brIntent);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    }
  }

  /**
   * commit() writes synchronously, so a receiver of the broadcast that follows already sees the
   * new status through getStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192101.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) { return; }
    SharedPreferences.Editor prefsEditor = prefs.edit();
    if (prefsEditor == null) { return; }
    prefsEditor.putString("STATUS", newStatus.name());
    prefsEditor.commit();
  }
  
  /**
   * The STATUS extra is the current status, so callers set the failure status first; the filename
   * and playlist-id extras are added only when non-null.
   */
  private void broadcastError(String playlistFilename, String loadedPlaylistId) {
    Intent brIntent = new Intent();
    brIntent.setAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.ERROR");
    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
    brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    if (playlistFilename != null) {
      brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
    }
    if (loadedPlaylistId != null) {
      brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
    }
    sendBroadcast(brIntent);
  }

  /**
   * These helpers read the persisted status, so other components can poll them without binding to
   * the service.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  /**
   * Is either loading file or expanding track list?
   */
   static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus mgrStatus = getStatus(cw);
    return ((mgrStatus == PlaylistStatus.LOADING) || (mgrStatus == PlaylistStatus.EXPANDING));
   }

   /**
   * Is either saving file or expanding track list?
   */
   static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus mgrStatus = getStatus(cw);
    return ((mgrStatus == PlaylistStatus.SAVING) || (mgrStatus == PlaylistStatus.EXPANDING));
   }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A load or expand still running is cancelled on destroy, but a loader is spared while saving
    // so the file write is not abandoned.
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isRunning() || store.isPending()) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  public Radio192101_PlaylistManager() {
    super("Radio192101_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent does nothing and changes no status.
    if (intent == null) { return; }

    final String action = intent.getAction();

    if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String playlistFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
      // one day by default
      final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename ends as ERROR_LOADING without touching the file system.
      if ((playlistFilename != null) && !("".equals(playlistFilename))) {
        Playlist playlistLoaded = loadPlaylist(playlistFilename, maxAgeMillis);
        // A load whose store was cancelled is reported as cancelled here, not as loaded.
        if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          // The expander check also covers one cancelled during an earlier EXPAND in this
          // instance.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
        } else {
          if (playlistLoaded != null) {
            Intent brIntent = new Intent();
            brIntent.setAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful, uncancelled load replaces the shared playlist.
            loadedPlaylist = playlistLoaded;
            brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
            sendBroadcast(brIntent);
          } else {
            Intent brIntent = new Intent();
            brIntent.setAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING when the loader failed without an exception.
            brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
            brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
            sendBroadcast(brIntent);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFilename, null);
      }
    } else if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // With no loaded playlist, savePlaylist reports ERROR_SAVING.
      Playlist playlistToSave = loadedPlaylist;
      final String playlistFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
      savePlaylist(playlistToSave, playlistFilename);
    } else if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist playlistExpanded = null;
      Playlist playlistToExpand = loadedPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Captured so that cancel and error broadcasts can name the playlist whose expansion failed.
      String loadedPlaylistId = playlistToExpand.id;
      
      // Each extra must name a string-array resource; a missing one defaults to 0, which
      // getStringArray cannot resolve.
      final int playlistCreatorResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
      final int playlistTreeResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int playlistTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int playlistMapResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String playlistFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
      // An empty filename turns off saving after expansion; a null filename leaves it on, and
      // savePlaylist then reports ERROR_SAVING.
      final boolean saveExpandedPlaylist = ("".equals(playlistFilename)) ? 
          false :
          intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // Checked before any resources are read, so a pending cancel skips the expansion entirely.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylistId);
        return;
      }

      if (playlistToExpand != null) {
        Resources res = this.getResources();
        if (res != null) {
          // Stored in the field before expand runs so that CANCEL can stop it; the base path,
          // format, genre and artist are copied onto it so the result keeps them.
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if (expander != null) {
            final String[] playlistCreator = res.getStringArray(playlistCreatorResId);
            String[] playlistTree = res.getStringArray(playlistTreeResId);
            String[] playlistTypes = res.getStringArray(playlistTypesResId);
            String[] playlistMap = res.getStringArray(playlistMapResId);
        
            expander.basePath = playlistToExpand.basePath;
            expander.format = playlistToExpand.format;
            expander.genre = playlistToExpand.genre;
            expander.artist = playlistToExpand.artist;
            playlistExpanded = expander.expand(playlistCreator, playlistTree, playlistTypes, playlistMap).build();
          }
        }
      }
      // Cancellation is checked first, so a cancelled expand is reported as cancelled even if a
      // playlist was built.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylistId);
      } else if (playlistExpanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        if (playlistExpanded != null) {
          Intent brIntent = new Intent();
          brIntent.setAction("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          brIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
          // version.
          loadedPlaylist = playlistExpanded;
          brIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
          sendBroadcast(brIntent);
        }
        if (saveExpandedPlaylist) {
          // savePlaylist moves the status on to SAVED or ERROR_SAVING and sends its own broadcast
          // after PLAYLIST_EXPANDED.
          savePlaylist(playlistExpanded, playlistFilename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, loadedPlaylistId);
      }
    } else if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if ("com.ralronex.narodnamuzika.Radio192101.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        // Runs on the main thread while a job may be running in onHandleIntent; after stopSelf,
        // onDestroy repeats the cancellation of whatever is still running.
        cancelled = true;
        if (store != null)    { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (expander != null) { expander.cancel(); }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued through super, and onHandleIntent then does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
