/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Results are published through the static current playlist and announced by
 * broadcasts. CANCEL is handled in onStartCommand on the main thread, so it can flag and cancel
 * the loader or expander while onHandleIntent is still busy.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192035_PlaylistManager extends IntentService {
  
  /**
   * Shared by every instance and caller. broadcastLoaded and broadcastExpanded set it just before
   * broadcasting, and EXPAND and SAVE read it, so EXPAND needs an earlier LOAD or a
   * setCurrentPlaylist call.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * In-memory copy of the last value passed to setStatus. The NOT_LOADED and ERROR broadcasts send
   * its name, and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Loader of the most recent load or save. It is volatile because onStartCommand and onDestroy
   * mark it cancelled from the main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Only ever set to true, by CANCEL, so any LOAD or EXPAND that this instance handles later also
   * reports cancellation.
   */
  private volatile boolean cancelled;
  
  /**
   * IntentService uses this name for its worker thread.
   */
  public Radio192035_PlaylistManager() {
    super("Radio192035_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist currentPlaylist1) {
    currentPlaylist = currentPlaylist1;
  }  
  
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status_ = readStatus(context);
    return PlaylistStatus.LOADING == status_ || PlaylistStatus.EXPANDING == status_;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status_ = readStatus(context);
    return PlaylistStatus.SAVING == status_ || PlaylistStatus.EXPANDING == status_;
  }

  /**
   * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when the
   * key is absent; valueOf throws IllegalArgumentException if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs_ =
      context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192035.PlaylistManager", Context.MODE_PRIVATE);
    if (null != prefs_ && prefs_.contains("STATUS")) {
      status_ = PlaylistStatus.valueOf(prefs_.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status_;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
    
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist newPlaylist_ = null;
    boolean savePlaylist_ = false;
    if (null != intent) {
      final String action_ = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.action.LOAD".equals(action_)) {
        // Status is written before the work starts so readStatus callers see LOADING while
        // loadPlaylist runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
        // defaults to one day
        long maxAgeMillis_ = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
        if (null != filename && !"".equals(filename)) {
          // A maxAge of zero or less turns off the staleness check in loadPlaylist.
          newPlaylist_ = loadPlaylist(filename, maxAgeMillis_);
          // Checked after loading because a CANCEL may arrive during the load; in that case the
          // status from loadPlaylist is replaced by CANCELLED_LOADING.
          if (cancelled ||
              (null != playlistFile && playlistFile.isCancelled()) ||
              (null != playlistExpander && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (null != newPlaylist_) {
              broadcastLoaded(newPlaylist_, filename);
            } else {
              // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
              // ERROR_LOADING, or still LOADING when the loader failed without throwing.
              broadcastNotLoaded(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }  
      } else if ("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.action.EXPAND".equals(action_)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy, so the whole expansion works on one playlist even if the static field is
        // replaced meanwhile.
        Playlist currentPlaylist_ = currentPlaylist; 
        if (null != currentPlaylist_) {
          String playlistID_ = currentPlaylist_.id;
          // Each resource id defaults to 0, and getStringArray throws Resources.NotFoundException
          // for an id that does not exist.
          int filesResId_ = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId_ = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId_ = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId_ = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String savingFilename_ = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(savingFilename_)) {
            savePlaylist_ = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // A CANCEL that arrived before expansion starts ends the intent here without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist_.id);
            return;
          } else {
            if (null != currentPlaylist_) {
              Resources res = getResources();
              if (null != res) {
                // Stored in the field so that onStartCommand and onDestroy can cancel it partway
                // through expand.
                playlistExpander = new
                  Playlist.PlaylistExpander(currentPlaylist_.id, currentPlaylist_.name);
                if (null != playlistExpander) {
                  String[] files_ = res.getStringArray(filesResId_);
                  String[] titles_ = res.getStringArray(titlesResId_);
                  String[] descriptions_ = res.getStringArray(descriptionsResId_);
                  String[] types_ = res.getStringArray(typesResId_);
                  
                  // Carries the base path, format, artist and genre of the current playlist over
                  // to the expanded one.
                  playlistExpander.basePath = currentPlaylist_.basePath;
                  playlistExpander.format = currentPlaylist_.format;
                  playlistExpander.artist = currentPlaylist_.artist;
                  playlistExpander.genre = currentPlaylist_.genre;
                  
                  newPlaylist_ = playlistExpander
                    .expand(files_, titles_, descriptions_, types_)
                    .build();
                }
              }
            }
          }
          // Checked again after expand, since a cancel can arrive while it runs.
          if (null != playlistExpander && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID_);
          } else {
            if (null != newPlaylist_) {
              // EXPANDED is set and broadcast before the optional save; savePlaylist then moves
              // the status on to SAVED or ERROR_SAVING and sends its own broadcast.
              setStatus(PlaylistStatus.EXPANDED);
              broadcastExpanded(newPlaylist_);
              if (savePlaylist_) {
                savePlaylist(newPlaylist_, savingFilename_);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID_);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }        
      } else if ("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.action.SAVE".equals(action_)) {
        // savePlaylist sets SAVING again itself and reports ERROR_SAVING when no current playlist
        // exists.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          getCurrentPlaylist(),
          intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
      } else if ("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.action.CANCEL".equals(action_)) {
        // cancelling is handled in onStartCommand
      }    
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      final String action_ = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.action.CANCEL".equals(action_)) {
        cancelled = true;
        if (null != playlistFile) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != playlistExpander) {
          playlistExpander.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels any loader or expander that is still
        // pending or running.
        stopSelf();
      }
    }    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is left running so a save in progress is not marked
    // cancelled; in any other status a pending or running load is cancelled.
    if (PlaylistStatus.SAVING != status) {
      if (null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
    if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
   
  /**
   * commit() writes synchronously, so once this returns readStatus in other components sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs_ =
      getSharedPreferences("com.ralronex.narodnamuzika.Radio192035.PlaylistManager", Context.MODE_PRIVATE);
    if (null != prefs_) {
      Editor ed = prefs_.edit();
      if (null != ed) {
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  /**
   * Returns the playlist only when the load succeeds and is fresh, and null otherwise. Example:
   * maxAge is 86,400,000 ms (one day) and the file timestamp is 90,000,000 ms before now, so the
   * age exceeds the limit, the status becomes STALE and null is returned. A timestamp in the
   * future gives a negative age and is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist loadedPlaylist_ = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (null != playlistFile) {
      try {
        // The time is taken before the load, so the load's own duration does not count toward the
        // age.
        long now_ = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // A cancelled or failed load sets no status here, leaving LOADING, and returns null.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long ageMillis_ = now_ - playlistFile.timestamp;
          if (maxAgeMillis > 0l && (ageMillis_ < 0l || ageMillis_ > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loadedPlaylist_ = playlistFile.getPlaylist(this);          
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfex) {
        // This catch comes before the IOException handler because FileNotFoundException is a
        // subclass of IOException; in the other order NOT_FOUND could never be set.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist_;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename goes straight to the error block at the end.
    // Success returns early, and every failure falls through to that block.
    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader field, so onDestroy's SAVING check applies to this saving
      // loader.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (null == playlistFile) {
        return;      
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * currentPlaylist is set before sending so that receivers calling getCurrentPlaylist see the new
   * playlist; the intent carries only the filename.
   */
  private void broadcastLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }
  
  /**
   * Same publishing order as broadcastLoaded, but the intent carries the playlist id instead of a
   * filename.
   */
  private void broadcastExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    sendBroadcast(intent);
  }
  
  /**
   * Includes the status name so receivers can tell STALE, NOT_FOUND and other outcomes apart.
   */
  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);    
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * The status name is always sent, but the filename and the playlist id only when they are
   * non-null, so receivers must treat both extras as optional.
   */
  private void broadcastError(String saveFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.ralronex.narodnamuzika.Radio192035.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    if (null != saveFilename) {
      intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", saveFilename);
    }
    if (null != playlistId) {
      intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);    
  }

}
