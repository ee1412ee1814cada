/*
 * Loads, expands and saves a playlist for an IntentService driven by LOAD, EXPAND, SAVE and CANCEL
 * actions, and reports each outcome by broadcast. The playlist from the last successful load or
 * expand sits in a static field that all instances share; EXPAND and SAVE start from it, so one of
 * them needs a prior LOAD or setLoadedPlaylist. Every status change goes both to the status field
 * and to private shared preferences, so readStatus and the is… helpers can check progress from any
 * context. CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels
 * the current loader and expander while the worker is busy.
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

public class Radio192213_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance; getLoadedPlaylist and setLoadedPlaylist give
   * other code access to it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread assigns it and onStartCommand or onDestroy read it on the
   * main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Only a CANCEL request sets this, and nothing here clears it, so for the rest of this
   * instance's life every later EXPAND ends as cancelled and every LOAD result is reported as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * Returns a playlist only when the load is not cancelled, has not failed and is fresh enough;
   * otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A failure or cancel
   * without an exception leaves the caller's LOADING status as it was.
   */
  private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
    	try {
        // The time is read before the load, so the load's own duration is not counted in the age.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filePath);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long ageMillis = currentTimeMillis - playlistLoader.timestamp;
          // Example: with the one-day default, a timestamp 25 hours old gives an age above the
          // limit, so the result is STALE. A timestamp in the future gives a negative age and is
          // stale too. A max age of 0 or less turns the check off.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }        
    	} catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException ioException) {
    		ioException.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf needs a constant's exact name,
   * which is what setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192213.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty path, or an IOException falls through to ERROR_SAVING and an
   * error broadcast. On success it broadcasts PLAYLIST_SAVED with the filename and returns early.
   */
  private void savePlaylist(Playlist playlist, String filePath) {
    Intent mIntent;
    if (playlist != null && filePath != null && !"".equals(filePath)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
    	try {
        playlistLoader.save(this, filePath);
        setStatus(PlaylistStatus.SAVED);
        mIntent = new Intent();
        mIntent.setAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_SAVED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
        sendBroadcast(mIntent);
        return;
    	} catch (IOException ioException) {
    		ioException.printStackTrace();
    	}
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filePath, null);
  }
  
  /**
   * commit writes synchronously, so a readStatus right after this call sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.Radio192213.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
    	SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra takes the current status, so callers set the matching error status before
   * they call this.
   */
  private void broadcastError(String filePath, String playlistId) {
    Intent mIntent = new Intent();
    mIntent.setAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.ERROR");
    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
    mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    if (filePath != null) {
      mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
    }
    if (playlistId != null) {
      mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(mIntent);
  }

  /**
   * Reads the stored status rather than the service's field, so it works without a reference to a
   * running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean isExpanding = false;
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.EXPANDING) {
   		isExpanding = true;
    }
    return isExpanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    boolean isLoadingOrExpanding = false;
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
    	isLoadingOrExpanding = true;
    }
    return isLoadingOrExpanding;
  }

  /**
   * True when the stored status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    boolean isLoadingOrExpanding = false;
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
    	isLoadingOrExpanding = true;
    }
    return isLoadingOrExpanding;
  }

  public Radio192213_PlaylistManager() {
  	// The name passed to super names the IntentService worker thread.
  	super("Radio192213_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * A loader that is saving is left alone so the save isn't marked cancelled. A pending or running
   * expander is cancelled either way.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    	playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
		String action;
  	String filePath;
  	Intent mIntent;
  	Playlist playlist;
    Playlist sourcePlaylist;
    String playlistId;
    int filesResId;
    int titlesResId;
    int descriptionsResId;
    int trackTypesResId;
    boolean savingAfterExpanding;
    String auxFilePath;
    Resources resources;
  	if (intent != null) {
    	action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filePath = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
        // When the extra is missing, the max age is one day.
        long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filePath == null || "".equals(filePath)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
        } else {
          playlist = loadPlaylist(filePath, maxAgeMillis);
          // A playlist that was loaded is still thrown away if a cancel arrived at any point.
          if (cancelled || (playlistLoader != null  && playlistLoader.isCancelled()) || (playlistExpander != null  && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filePath, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                mIntent = new Intent();
                mIntent.setAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_LOADED");
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast, so receivers that call
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = playlist;
                mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
                sendBroadcast(mIntent);
              }
            } else {
              mIntent = new Intent();
              mIntent.setAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              mIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
              // LOADING when the loader failed without an exception.
              mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
              mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filePath);
              sendBroadcast(mIntent);
            }
          }          
        }
      } else if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = sourcePlaylist.id;
          // The four resource ids default to 0, so callers must supply all of them for the
          // getStringArray calls below to find their arrays.
          filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          auxFilePath = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
          savingAfterExpanding = false;
          // An empty filename means the save-after-expand flag is ignored.
          if (!"".equals(auxFilePath)) {
            savingAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // A cancel that arrived before expansion starts is reported at once, and nothing is
          // built.
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null && (resources = getResources()) != null) {
          	// The expander takes the source's id and name in its constructor, and the source's
          	// basePath, format, genre and artist are copied in. expand then build produces a new
          	// playlist from the four string arrays.
          	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = playlistExpander;
              expander.basePath = sourcePlaylist.basePath;
              expander.format = sourcePlaylist.format;
              expander.genre = sourcePlaylist.genre;
              expander.artist = sourcePlaylist.artist;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // A cancel during expansion wins over any result.
          if (playlistExpander != null  && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              mIntent = new Intent();
              mIntent.setAction("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              mIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast.
              loadedPlaylist = playlist;
              mIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(mIntent);
            }
            if (savingAfterExpanding) {
              // This saves the expanded playlist under the filename extra, so the status moves
              // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(playlist, auxFilePath);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        filePath = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is currently loaded; if none is loaded, the result is
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filePath);
      } else if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
  	if (intent != null) {
    	action = intent.getAction();
      if ("com.ralronex.narodnamuzika.Radio192213.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
      	if (playlistLoader != null) {
      		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      	}
      	if (playlistExpander != null) {
      		playlistExpander.cancel();
      	}
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
