/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, choosing the job by
 * the intent action: load a playlist from a file, expand the current playlist with string-array
 * resources, or save the current playlist. Jobs share the static currentPlaylist. A successful
 * load or expand replaces it, and save and expand read it, so those two need an earlier load,
 * expand or setCurrentPlaylist call. Each step records a PlaylistStatus in the status field and in
 * private shared preferences, so static helpers can read it while the service is not running.
 * Outcomes go out as broadcasts with filename, playlist id or status extras, and a cancel intent
 * is caught early in onStartCommand.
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

/**
 * An {@link IntentService} subclass for asynchronously loading Playlist objects from saved files
 * or by expanding existing Playlist objects, and for saving them. Can broadcast status of various
 * playlist management events.
 */
public class Radio192050_PlaylistManager extends IntentService {
   
   /**
    * Shared by every instance and by the static accessors. It is set by a successful load or
    * expand or by setCurrentPlaylist, and read by the save and expand actions.
    */
   private static Playlist currentPlaylist;
   
   /** Helps load Playlist objects from and save them to local files. */
   private volatile Playlist.PlaylistLoader playlistStore;
   /** Expands a Playlist with filenames, titles, descriptions and track types from resources. */
   private volatile Playlist.PlaylistExpander playlistExpander;
   /** Indicates whether the user has cancelled loading a playlist or expanding it. */
   private volatile boolean cancelled;
   /**
    * The status variable holds the status of the current or most recent playlist 
    * loading/saving/expansion operation. It is also persisted in {@link SharedPreferences}.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   public Radio192050_PlaylistManager() {
      // The simple class name becomes the name of the IntentService worker thread.
      super(Radio192050_PlaylistManager.class.getSimpleName());
   }

   /**
    * Returns the current Playlist or null, if one isn't set. 
    * This method is static, so this service doesn't have to be running
    * in order to get the current Playlist.
    * @return  The current Playlist or null.
    * @see     #setCurrentPlaylist(Playlist)
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns the loaded playlist only when the loader finished without cancel or failure and the
    * file is within maxAgeMillisecs. Otherwise it returns null and sets STALE, NOT_FOUND or
    * ERROR_LOADING, or leaves the status unchanged (LOADING, as the caller set it) when the loader
    * reports cancel or failure without throwing. The new loader goes into the field so
    * onStartCommand and onDestroy can cancel this load.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist loadedPlaylist = null;
      playlistStore = new Playlist.PlaylistLoader();
      if (playlistStore != null) {
         try {
            // now is read before loading, so time spent reading the file does not count toward its
            // age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && 
               !playlistStore.hasFailed()) {
               // A file older than maxAgeMillisecs is stale; a non-positive max age disables the check.
               long fileModTime = playlistStore.timestamp;
               // Example with the default max age of one day (86,400,000 ms): a file written 25
               // hours earlier gives now - fileModTime = 90,000,000, which is over the limit, so
               // the status is STALE. A modification time in the future gives a negative
               // difference and is also STALE.
               if (maxAgeMillisecs <= 0 ||
                  (now - fileModTime >= 0 && now - fileModTime <= maxAgeMillisecs)) { 
                  loadedPlaylist = playlistStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return loadedPlaylist;
   }

   /**
    * Reads the same preferences file and key that setStatus writes, so any component with a
    * ContextWrapper can query the status; it returns UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192050.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         // valueOf throws if the stored string is not a constant name of PlaylistStatus.
         retrievedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return retrievedStatus;
   }

   /**
    * Installs the playlist that a later SAVE or EXPAND intent acts on.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Radio192050_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * With a playlist and a non-empty filename it sets SAVING, writes through a loader wrapping p,
    * sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
    * filename, or an IOException from save ends in ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist p, String filename) {
      if (p != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Kept in the field so onDestroy sees it; onDestroy skips cancelling the loader while the
         // status is SAVING.
         playlistStore = new Playlist.PlaylistLoader(p);
         if (playlistStore == null) {
            return;
         }
         try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i); 
            return;
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }
      // Reached both on invalid input and when save throws; the successful path returns before
      // this.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * Updates the in-memory value that broadcastError and onDestroy read. It then persists the name
    * with commit(), which writes synchronously, so getStatus sees the new value as soon as this
    * returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192050.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("STATUS", status.name());
            prefsEditor.commit();
         }
      }
   }
   
   /**
    * Sends the current status name so receivers can tell a cancel from a failure; filename and
    * playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(i); 
   }

   static boolean isExpanding(ContextWrapper contextWrapper) { 
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * These checks read the persisted status, so they report the value from the latest setStatus
    * call, not whether the service is alive.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { 
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING ||
             status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) { 
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // An unfinished loader is marked cancelled unless a save is in progress, and an unfinished
      // expander is cancelled, before the service goes away.
      if (status != PlaylistStatus.SAVING &&
         playlistStore != null && 
         (playlistStore.isPending() ||
          playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Actions other than LOAD, EXPAND, SAVE and CANCEL, and null intents, do nothing.
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // A missing extra gives a one-day limit; a zero or negative value turns off the age
            // check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
               // Any of the three cancel signals turns the result into CANCELLED_LOADING and an
               // error broadcast, replacing whatever status loadPlaylist set.
               if (!cancelled && 
                  (playlistStore == null || !playlistStore.isCancelled()) &&
                  (playlistExpander == null || !playlistExpander.isCancelled())) {
                  // Without a cancel, null means the file was not found, stale or unreadable. The
                  // NOT_LOADED broadcast carries the status loadPlaylist left, so receivers can
                  // tell these cases apart.
                  if (loadedPlaylist != null) {
                     if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i); 
                     }
                  }
                  else {
                     Intent i2 = new Intent();
                     i2.setAction("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     i2.addCategory(Intent.CATEGORY_DEFAULT);
                     i2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                     i2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(i2); 
                  }
               }
               else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else {
               // Reached when the filename extra is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Without a current playlist, this branch ends in ERROR_EXPANDING and an error
            // broadcast with neither filename nor id.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId = null;            
            int filesResId, titlesResId, descsResId, typesResId;
            Playlist expandedPlaylist = null;
            if (currentPlaylist != null) {
               playlistId = currentPlaylist.id;
               // Each id defaults to 0 when its extra is absent; getStringArray throws
               // Resources.NotFoundException for an id that names no string array.
               filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
               descsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               typesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
               // A null filename still passes this test, and the later savePlaylist call then ends
               // in ERROR_SAVING.
               boolean expandedPlaylistShouldBeSaved = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) &&
                                              !"".equals(filename);
               if (cancelled) {
                  // Cancelled before the expansion started.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               }
               else {
                  if (currentPlaylist != null) {
                     Resources res = getResources();
                     if (res != null) {
                        // The expander takes the id and name in its constructor and the other
                        // metadata copied from the current playlist. expand combines the four
                        // resource arrays and build yields the new playlist. The expander is
                        // stored in the field so CANCEL and onDestroy can stop it mid-run.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descrs = res.getStringArray(descsResId);
                           String[] types  = res.getStringArray(typesResId);
                           playlistExpander.artist = currentPlaylist.artist;
                           playlistExpander.format = currentPlaylist.format;
                           playlistExpander.basePath = currentPlaylist.basePath;
                           playlistExpander.genre = currentPlaylist.genre;
                           expandedPlaylist = playlistExpander.expand(files, titles, descrs, types).build();
                        }
                     }
                  }
               }
               // A cancel that arrives during the expansion is reported here.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else {
                  setStatus(PlaylistStatus.EXPANDED);
                  // broadcast that we're expanded, also set the new playlist as current
                  if (expandedPlaylist != null) {
                     Intent i = new Intent();
                     i.setAction("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist becomes the current one before the broadcast that
                     // carries its id.
                     Radio192050_PlaylistManager.currentPlaylist = expandedPlaylist;
                     i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     sendBroadcast(i); 
                  }
                  if (expandedPlaylistShouldBeSaved) {
                     // Saving afterwards moves the status from EXPANDED through SAVING to SAVED or
                     // ERROR_SAVING.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.SAVE".equals(action)) {
            String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Set here even for invalid input, which savePlaylist then turns into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), filename);
         }
         else if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Handles the cancel action as soon as it arrives, before queued intents reach
    * {@link #onHandleIntent}: marks this service as cancelled, cancels the playlist loader
    * and expander and stops the service. All intents are then passed on to
    * {@link IntentService#onStartCommand}.
    * 
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each intent arrives, while onHandleIntent may still be
      // busy with an earlier one; that is why a cancel can reach a running job.
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.ralronex.narodnamuzika.Radio192050.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing in this class resets cancelled, so any load or expand this instance handles
            // afterwards is reported as cancelled.
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is queued like any other, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
