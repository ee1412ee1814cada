/*
 * Runs queued load, expand and save requests one at a time on the IntentService worker thread. It
 * reports each outcome as a broadcast and stores a PlaylistStatus in private shared preferences,
 * which other components can poll through the static helpers. Loading puts its result in the
 * static currentPlaylist. Expanding reads that same playlist, builds a new one from four
 * string-array resources, replaces it and can then save it. Saving writes currentPlaylist to a
 * file. A cancel request is handled in onStartCommand on the main thread, before it is queued, so
 * it can flag the running loader or expander; the volatile fields carry that signal across
 * threads.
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

/* Background service that loads, expands and saves playlists. The outcome of
 * each operation is reported through broadcasts and kept as a persisted status.
 */
public class Radio192233_PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME = 
      "com.ralronex.narodnamuzika.Radio192233".intern();
  
  public static final String ACTION_LOAD = 
      PACKAGE_NAME + ".PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = 
      PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = 
      PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
  public static final String ACTION_SAVE =
      PACKAGE_NAME + ".PlaylistManager.action.SAVE";
  
  public static final String EVENT_PLAYLIST_LOADED =
      PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String EVENT_PLAYLIST_NOT_LOADED = 
      PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String EVENT_PLAYLIST_EXPANDED =
      PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String EVENT_PLAYLIST_SAVED =
      PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String EVENT_ERROR =
      PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use their own literal prefix rather than PACKAGE_NAME, so they differ in form from
   * the action and event names.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 
  /**
   * The worker thread writes expander and loader, and onStartCommand and onDestroy read them on
   * the main thread; volatile lets those readers see the newest object so they can cancel it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the persisted status; setStatus keeps the two in step, and broadcasts read
   * their EXTRA_STATUS from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a cancel request sets this, and nothing resets it, so for the rest of this service
   * instance every later queued load or expand ends as cancelled.
   */
  private volatile boolean cancelled = false;

  private static final String SP_NAME = 
      PACKAGE_NAME + ".PlaylistManager"; 
  private static final String SP_STATUS = "STATUS";
  
  /**
   * Static, so it outlives each service instance; it is how callers reach the playlist produced by
   * the last successful load or expand.
   */
  private static Playlist currentPlaylist;
        
  /**
   * Reads the status last persisted by setStatus, so it reflects the latest step even after the
   * service has stopped; returns UNKNOWN when nothing has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences(SP_NAME, MODE_PRIVATE);
    if (null != sp && sp.contains(SP_STATUS))
      ps = PlaylistStatus.valueOf(
          sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
    return ps;
  }
  
  static boolean isExpanding(ContextWrapper cw) {
    return PlaylistStatus.EXPANDING == getStatus(cw);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus ps = getStatus(cw);
    return PlaylistStatus.LOADING == ps || 
           PlaylistStatus.EXPANDING == ps;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus ps = getStatus(cw);
    return PlaylistStatus.SAVING == ps || 
           PlaylistStatus.EXPANDING == ps;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }
  
  public Radio192233_PlaylistManager() {
    super("Radio192233_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A pending or running loader is marked cancelled unless a save is under way, so a save in
    // progress is left to finish; the expander is cancelled whenever it is pending or running.
    if (PlaylistStatus.SAVING != status && null != loader && 
        (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (null != expander && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before super queues the intent, so the cancel reaches the job
    // currently blocking the worker thread instead of waiting behind it.
    if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      
      if (null != loader)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      
      if (null != expander)
        expander.cancel();

      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) { 
        
        // ACTION_LOAD
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // maxAge defaults to one day; loadPlaylist treats 0 or less as no age limit.
        final long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 
            DateUtils.DAY_IN_MILLIS); // 1 day
        
        // A null or empty filename skips the loader and goes straight to ERROR_LOADING.
        if (null != filename && !"".equals(filename)) {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        
          // Cancellation is checked before the result, so a playlist that finished loading as the
          // cancel arrived is discarded and currentPlaylist keeps its old value.
          if (cancelled || 
              (null != loader && loader.isCancelled()) ||
              (null != expander && expander.isCancelled())) {
            
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else if (null != loadedPlaylist) {
            
            if (null != loadedPlaylist) {
              final Intent broadcast = new Intent();
              broadcast.setAction(EVENT_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
              // Make the resulting playlist available publicly.
              currentPlaylist = loadedPlaylist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
            
          } else {
            // loadPlaylist returned null, so EXTRA_STATUS carries the reason it set: STALE,
            // NOT_FOUND or ERROR_LOADING. It is FRESH if getPlaylist gave null, and it stays
            // LOADING if the loader reported failure without throwing.
            final Intent broadcast = new Intent(); 
            broadcast.setAction(EVENT_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        
      } else if (ACTION_EXPAND.equals(action)) {
        
        // ACTION_EXPAND
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier load or setCurrentPlaylist; with
        // none, the status becomes ERROR_EXPANDING and the error broadcast carries neither
        // filename nor id.
        final Playlist unexpandedPlaylist = currentPlaylist;
        
        Playlist expandedPlaylist = null;
        if (null != unexpandedPlaylist) {
          final String playlistId = unexpandedPlaylist.id;
          
          // All four array ids are required: a missing extra gives 0, and getStringArray throws
          // Resources.NotFoundException for an id with no resource.
          final int filesId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          
          // Saving afterwards needs the flag and a filename other than the empty string. A null
          // filename passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  
          // Checked before any resources are read, returning early so the expander is never
          // created.
          if (cancelled) {
   
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
            return;
            
          } else if (null != unexpandedPlaylist) {
      
            final Resources res = getResources();
            if (null != res) {
              expander = new Playlist.PlaylistExpander(
                  unexpandedPlaylist.id, unexpandedPlaylist.name);
              
              if (null != expander) {
                final String[] fileResourcesHrefs = 
                    res.getStringArray(filesId);
                final String[] fileResourcesTitles = 
                    res.getStringArray(titlesId);
                final String[] fileResourcesDescriptions = 
                    res.getStringArray(descriptionsId);
                final String[] fileTrackTypes = 
                    res.getStringArray(trackTypesId);
                
                // Copies the unexpanded playlist's metadata so the expanded one keeps the same
                // base path, artist, genre and format.
                expander.basePath = unexpandedPlaylist.basePath;
                expander.artist = unexpandedPlaylist.artist;
                expander.genre = unexpandedPlaylist.genre;
                expander.format = unexpandedPlaylist.format;
                
                expandedPlaylist = 
                  expander.expand(fileResourcesHrefs, fileResourcesTitles, 
                      fileResourcesDescriptions, fileTrackTypes).build();
              }
            }
          }
          
          // Cancellation during expand takes precedence over any built result, leaving
          // currentPlaylist unexpanded.
          if (null != expander && expander.isCancelled()) {
            
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            
          } else if (null != expandedPlaylist) {
    
            setStatus(PlaylistStatus.EXPANDED);
            
            if (null != expandedPlaylist) { 
              final Intent broadcast = new Intent();
              broadcast.setAction(EVENT_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Make the resulting playlist available publicly.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              
              sendBroadcast(broadcast);
            }
            
            // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first; the
            // status then moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
            
          } else {
            
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            
          }
          
        } else {
          
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        
        // ACTION_SAVE
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whichever playlist is current; a null playlist or a null or empty filename ends in
        // ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
        
      } else if (ACTION_CANCEL.equals(action)) {
        // DO NOTHING - use onStartCommand()
      }
    }
  }
  
  /**
   * Saves the playlist to the given file and broadcasts the result.
   * @param playlist the playlist to save
   * @param filename the target file name
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Every failure (null playlist, null or empty filename, IOException) falls through to the
    // shared error tail at the end.
    if (null != playlist && null != filename && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
  
      // Replaces the loader field, so a cancel request or onDestroy acts on this saving loader;
      // onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (null == loader)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction(EVENT_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
  
        sendBroadcast(broadcast);
        // Returning here skips the error tail below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Loads a playlist from the given file.
   * @param filename the file to read
   * @param maxAge maximum accepted age in milliseconds; 0 or less accepts any age
   * @return the playlist, or null if it is missing, stale or unreadable
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Stored in the field before load starts so a cancel arriving on the main thread can mark this
    // loader.
    loader = new Playlist.PlaylistLoader();     
    
    if (null != loader) try {
      // Time taken before loading; age is this minus loader.timestamp. Example: maxAge 86,400,000
      // and a timestamp 90,000,000 ms earlier give cacheAge 90,000,000, which is over the limit,
      // so STALE and null. A timestamp in the future gives a negative age, which is also STALE.
      final long recordTimeToLive = System.currentTimeMillis();
      loader.load(this, filename);
      
      // If the loader was cancelled or failed, the status stays LOADING and null is returned; the
      // caller then checks for cancellation.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long cacheAge = recordTimeToLive - loader.timestamp;
        if (maxAge > 0 && (cacheAge < 0 || cacheAge > maxAge)) 
          setStatus(PlaylistStatus.STALE);
        else {
          playlist = loader.getPlaylist(this);
          // Status becomes FRESH even if getPlaylist returns null, which the caller then reports
          // as not loaded.
          setStatus(PlaylistStatus.FRESH);
        }
      }
    } catch (FileNotFoundException fnfe) {
      // Caught before IOException because FileNotFoundException is its subclass, giving a missing
      // file its own status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  /**
   * commit writes synchronously on the worker thread, so getStatus called elsewhere sees the new
   * value as soon as this returns.
   */
  private void setStatus(PlaylistStatus ps) {
    status = ps;
    
    final SharedPreferences sp = 
        getSharedPreferences(SP_NAME, MODE_PRIVATE);
    if (null != sp) {
      final SharedPreferences.Editor editor = sp.edit();
      if (null != editor) {
        editor.putString(SP_STATUS, ps.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status field, so each caller sets the status first; filename and playlist id are
   * added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();

    broadcast.setAction(EVENT_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (null != filename)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (null != playlistId)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(broadcast);
  }
}
