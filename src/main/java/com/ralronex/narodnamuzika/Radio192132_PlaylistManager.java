/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the work from the intent's action string, and reports each outcome by broadcast.
 * LOAD reads a file through PlaylistLoader and checks its age; EXPAND builds a new playlist from
 * four string-array resources plus fields of the current playlist, and can then save it; SAVE
 * writes the current playlist. A successful LOAD or EXPAND replaces the static currentPlaylist,
 * which is what later EXPAND and SAVE requests act on. Every state change is persisted by
 * setStatus, which is how the static isLoading, isSaving and isExpanding queries see progress.
 * CANCEL is acted on in onStartCommand on the main thread, flagging whichever loader or expander
 * is in use.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192132_PlaylistManager extends IntentService {

    
    /**
     * Last status set by setStatus; read by onDestroy on the main thread and copied into error
     * broadcasts, so it must be set before broadcastError is called.
     */
    private  volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, running on the main
     * thread, can cancel them while onHandleIntent uses them on the worker thread; volatile makes
     * those cross-thread writes visible.
     */
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String SHARED_PREF_NAME = "com.ralronex.narodnamuzika.Radio192132.PlaylistManager";
    /**
     * Static, so it is shared with callers through the accessors below and outlives any one
     * service instance.
     */
    private static Playlist currentPlaylist = null;
    


    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192132_PlaylistManager() {
        super("Radio192132_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the LOADING status set by the caller when the loader reports failure or cancellation
     * without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxFileAge)
    {
        long playlistLoadStartTime;
        long age;
        Playlist playlist = null;
        
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
            try 
            {
                // The start time is taken before loading so the age is measured from when the
                // request began, not from when reading finished.
                playlistLoadStartTime = System.currentTimeMillis();

                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // For example, a start of 90,000,000 ms and a timestamp of 0 give an age of
                    // 90,000,000 ms, more than the one-day default of 86,400,000, so the file is
                    // STALE.
                    age = (playlistLoadStartTime - playlistLoader.timestamp); // millisecs
                    // A maxFileAge of zero or less disables the check; a timestamp later than the
                    // start time gives a negative age and also counts as stale.
                    if (maxFileAge > 0 && (age < 0 || age > maxFileAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
                
        }
        
        
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name does not match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        String statusName;
        
        prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
        {
            statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }


    /**
     * Sets the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        
        currentPlaylist = playlist;
    
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename; a
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING); 
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED); 
                Intent intent = new Intent();
                intent.setAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
            
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }
    
    /**
     * commit() writes synchronously, so the stored status already matches by the time any
     * broadcast that follows is sent and a receiver calls readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_STATUS,  newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field; the filename and playlist id extras are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(intent);
    }


    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;
        
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
    
        return expanding;

    }
    
    /**
     * An expansion counts as loading, so this is true for both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean loading = false;
        
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING)
        {
            loading = true;
        }
    
        return loading;

    }
    
 

    
    /**
     * An expansion also counts as saving here, so this is true for both SAVING and EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean saving = false;
      
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || 
            status == PlaylistStatus.EXPANDING)
        {
            saving = true;
        }
    
        return saving;
    
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled; in any other state a pending or
        // running loader is. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = LoaderState.CANCELLED;
            }
        }
            
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent intent2;
        Playlist playlist = null;
       
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxFileAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxFileAge);
                        

                    // Cancellation is checked after the load returns; if the service flag, the
                    // loader or the expander reports it, any playlist that was loaded is dropped
                    // and CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                                  || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else 
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                intent = new Intent();
                                intent.setAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                                this.sendBroadcast(intent);
                            } 
                        } else {
                            intent2 = new Intent();
                            intent2.setAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE or
                            // NOT_FOUND.
                            intent2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(intent2);
                        }
                    }

                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                
            } else if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.EXPAND".equals(action)) {

                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING); 
                // The expansion works from this snapshot, so a setCurrentPlaylist call made
                // meanwhile does not change its source.
                Playlist currentExpandedPlaylist = currentPlaylist;
               
                
                if (currentExpandedPlaylist != null)
                {
                    String playlistID = currentExpandedPlaylist.id;
                    // All four array ids must be supplied: a missing extra yields 0, which is not
                    // a valid resource id, so getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // The save flag is read unless the filename is the empty string; a null
                    // filename still reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!("").equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    
                    // A cancel received before expansion starts stops here, before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentExpandedPlaylist.id);
                        return;
                    } else
                    {
                        
                    
                        if (currentExpandedPlaylist != null)
                        {
                        
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander takes the source playlist's id and name, and the
                                // lines below copy its base path, format, genre and artist.
                                playlistExpander = new PlaylistExpander(currentExpandedPlaylist.id, currentExpandedPlaylist.name);
                                if (playlistExpander != null)
                                {
                                    String[] filesData = resources.getStringArray(filesResId);
                                    String[] titlesData = resources.getStringArray(titlesResId);
                                    String[] descriptionsData = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesData = resources.getStringArray(trackTypesResId);
                                    playlistExpander.basePath = currentExpandedPlaylist.basePath;
                                    playlistExpander.format = currentExpandedPlaylist.format;
                                    playlistExpander.genre = currentExpandedPlaylist.genre;
                                    playlistExpander.artist = currentExpandedPlaylist.artist;
                                    playlist = playlistExpander.expand(filesData, titlesData, descriptionsData, trackTypesData).build();
                                    
                                }
                            }
                        }
                    }
                    
                    // The error broadcast uses the id captured before expansion, since playlist
                    // may be null here.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else
                    {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
    
                            if (playlist != null)
                            {
                                intent = new Intent();
                                intent.setAction("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so a following SAVE request or getCurrentPlaylist
                                // call gets it.
                                currentPlaylist = playlist;
                                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.sendBroadcast(intent);
                            }
                                
                            // The save runs only after the EXPANDED broadcast, moving the status
                            // on to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        } else 
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else 
                { 
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                
            } else if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
                
            } else if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand
            }
            
        }
    }
    
    
    /**
     * CANCEL has to act here on the main thread, because onHandleIntent would only reach it after
     * the running request finishes; the intent is still passed to super, which queues it, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192132.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
        
    }


}
