/*
 * A background service that loads, expands and saves one shared playlist, handling one intent at a
 * time on its worker thread and reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents
 * are dispatched in onHandleIntent. The static currentPlaylist receives the result of a successful
 * load or expand and is the input for expand and save, so those two depend on an earlier load or
 * setCurrentPlaylist. Each step records a PlaylistStatus both in the status field and in private
 * shared preferences, so the static getStatus, isLoading, isExpanding and isSaving can be called
 * from other components. A CANCEL intent is caught in onStartCommand on the main thread and marks
 * the running loader or expander cancelled.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192230_PlaylistManager extends IntentService {
    
    /**
     * Expander for the current EXPAND request; volatile because onStartCommand and onDestroy
     * cancel it from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Loader for the current load or save, replaced by each one; the cancel paths set its state
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader    playlistFile;
    /**
     * Shared by every instance and caller: a successful LOAD or EXPAND overwrites it, and EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never cleared in this class, so for the rest of this instance any queued
     * LOAD or EXPAND ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Status of this instance, sent by name in broadcasts; static callers read the copy that
     * setStatus stores in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192230_PlaylistManager() {
        super("Radio192230_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding( ContextWrapper context)
    {
        return getStatus( context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading( ContextWrapper context)
    {
        PlaylistStatus status = getStatus( context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns the playlist from fileName only when it is fresh enough; otherwise returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader was
     * cancelled or failed. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillis)
    {
        Playlist exPlaylist     = null;
        
        playlistFile = new Playlist.PlaylistLoader(); 
        if( playlistFile == null) return exPlaylist;
        
        try {

            // Captured before load(), so time spent reading the file does not count toward the
            // age.
            long timeNow = System.currentTimeMillis();
            
            // load() may leave the loader cancelled or failed, and then timestamp must not be
            // trusted, so the method returns before the age check.
            playlistFile.load( this, fileName);
            if( playlistFile.isCancelled() || playlistFile.hasFailed())
                return exPlaylist;
            
            // Example: with a one-day maximum of 86,400,000 ms and a file stamped two days ago,
            // timePassed is 172,800,000, which exceeds the maximum, so the status becomes STALE
            // and null is returned.
            long timePassed = timeNow - playlistFile.timestamp;
            
            // A negative timePassed, meaning a timestamp later than now, is also treated as stale.
            if( maxAgeMillis > 0 && (timePassed < 0 || timePassed > maxAgeMillis))
                setStatus( PlaylistStatus.STALE);
            else {
                exPlaylist = playlistFile.getPlaylist( this);
                setStatus( PlaylistStatus.FRESH);
            }
            
        }
        catch (FileNotFoundException e)
        {
            // This catch comes before the general IOException catch, of which
            // FileNotFoundException is a subclass, so a missing file is reported as NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND);
        }
        catch ( IOException e)
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING);
        }
        return exPlaylist;
    }
    
    static boolean isSaving( ContextWrapper context)
    {
        PlaylistStatus status = getStatus( context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Receivers learn the kind of failure from the STATUS extra, which holds the current status
     * name. A null fileName or playlistId is left out of the intent, not sent as a null extra.
     */
    private void broadcastError( String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if( fileName != null)
            broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        if( playlistId != null)
            broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast( broadcastIntent);
    }
    
    /**
     * Reads the status that setStatus persisted; if nothing was ever stored, the result is
     * UNKNOWN.
     */
    static PlaylistStatus getStatus( ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs == null) return status;
        
        String statusName = prefs.contains( "STATUS") ?
                prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()) :
                PlaylistStatus.UNKNOWN.name();
                
        // valueOf throws IllegalArgumentException for a string that is not a constant name;
        // setStatus only ever stores name() values.
        status = PlaylistStatus.valueOf( statusName);
        
        return status;
    }
    
    /**
     * Lets callers supply the input for a later EXPAND or SAVE.
     */
    static void setCurrentPlaylist( Playlist currentPlaylist)
    {
        Radio192230_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist through a new loader that wraps it. On success the status becomes SAVED
     * and a PLAYLIST_SAVED broadcast carries the file name. A null playlist, a null or empty name,
     * or an IOException each end in ERROR_SAVING followed by an ERROR broadcast.
     */
    private void savePlaylist( Playlist inputPlaylist, String fileName)
    {
        boolean unexpected = false;
        if( inputPlaylist == null || fileName == null || fileName.equals(""))
            unexpected = true;
        if( !unexpected)
        {
            // SAVING is set before the write so that onDestroy leaves this loader running instead
            // of cancelling it partway through.
            setStatus( PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader( inputPlaylist);
            if( playlistFile == null) return;
            try
            {
                playlistFile.save( this, fileName);
                // The status is stored before the broadcast so that receivers calling getStatus
                // already see SAVED.
                setStatus( PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast( broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING);
                broadcastError( fileName, null);
            }
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError( fileName, null);
        }
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
    }

    /**
     * Cancels an unfinished loader unless a save is under way, and cancels a running or pending
     * expander. The loader is stopped by setting its state field directly.
     */
    @Override
    public void onDestroy() 
    {
        if( status != PlaylistStatus.SAVING && 
            playlistFile != null && 
            (playlistFile.isRunning() || playlistFile.isPending()))
            
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if( playlistExpander != null && 
            (playlistExpander.isRunning() || playlistExpander.isPending()))
            
            playlistExpander.cancel();
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect
     * while an earlier intent is still being handled instead of waiting behind it. The intent
     * still goes to super and later reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if( intent != null)
        {
            String action = intent.getAction();
            if( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.CANCEL".equals( action))
            {
                cancelled = true;
                
                if( playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if( playlistExpander != null)
                    playlistExpander.cancel();
                
                // Stopping the service leads to onDestroy, which repeats the cancellation of
                // anything still running.
                stopSelf();
            }
                
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent( Intent intent) 
    {
        if( intent != null) 
        {
            String action = intent.getAction();
        
            if( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.LOAD".equals( action)) 
            {
                // LOADING is set before the file name is checked; every later branch either
                // overwrites it or leaves it in place when the loader failed.
                setStatus( PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAgeMillis = intent.getLongExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                                         DateUtils.DAY_IN_MILLIS);
                
                if( playlistFileName != null && !playlistFileName.equals("")) 
                {
                    // Cancellation is checked after the load because a CANCEL can arrive while the
                    // file is being read.
                    Playlist exPlaylist = loadPlaylist( playlistFileName, maxAgeMillis);
                    // Any one of the flag, the loader's state or an expander left over from an
                    // earlier EXPAND marks the load CANCELLED_LOADING, even when a playlist was
                    // read.
                    if( !cancelled && 
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if( exPlaylist != null)
                        {
                            if( exPlaylist != null) 
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so
                                // receivers can read it with getCurrentPlaylist.
                                Radio192230_PlaylistManager.currentPlaylist = exPlaylist;
                                broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
                                sendBroadcast( broadcastIntent);
                            }
                        }
                        else
                        {
                            // The STATUS extra gives the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader reported failure without
                            // throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast( broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( playlistFileName, null);
                    }
                }
                else
                {
                    // A missing or empty file name is reported as ERROR_LOADING.
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( playlistFileName, null);
                }
            }
            else if( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.EXPAND".equals( action))
            {
                setStatus( PlaylistStatus.EXPANDING);
                Playlist exPlaylist = null;
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // the shared field.
                Playlist inputPlaylist  = Radio192230_PlaylistManager.currentPlaylist;
                String playlistId = null;
                String playlistFileName = null;
                boolean savePlaylist = false;
                if( inputPlaylist != null)
                {
                    playlistId = inputPlaylist.id;
                    
                    // Each id defaults to 0 when absent; 0 names no resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFileName = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the name is not empty. A null name passes
                    // this test and is then rejected inside savePlaylist with ERROR_SAVING.
                    savePlaylist = !"".equals( playlistFileName) &&
                                   intent.getBooleanExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A pending cancel stops the request before any resources are read.
                    if( cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, inputPlaylist.id);
                        return;
                    }
                    else if( inputPlaylist != null)
                    {
                        Resources resources = getResources();
                        if( resources != null)
                        {
                            playlistExpander = 
                                new Playlist.PlaylistExpander( inputPlaylist.id, inputPlaylist.name);
                            
                            if( playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray( filesResId);
                                String[] titles = resources.getStringArray( titlesResId);
                                String[] descriptions = resources.getStringArray( descrsResId);
                                String[] trackTypes = resources.getStringArray( trackTypesResId);
                                
                                // Copy some inherited properties
                                playlistExpander.format = inputPlaylist.format;
                                playlistExpander.basePath = inputPlaylist.basePath;
                                playlistExpander.genre = inputPlaylist.genre;
                                playlistExpander.artist = inputPlaylist.artist;
                                
                                // expand fills the builder from the four arrays, and build returns
                                // the playlist that replaces currentPlaylist on success.
                                exPlaylist = 
                                    playlistExpander.expand( filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked first, so a playlist finished just as CANCEL arrived
                    // is discarded rather than published.
                    if( playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                    else if( exPlaylist != null)
                    {
                        setStatus( PlaylistStatus.EXPANDED);
                        if( exPlaylist != null) 
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // can fetch it by the PLAYLIST_ID they are sent.
                            Radio192230_PlaylistManager.currentPlaylist = exPlaylist;
                            broadcastIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", exPlaylist.id);
                            sendBroadcast( broadcastIntent);
                        }
                        
                        // The save runs on the same thread after the broadcast, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if( savePlaylist) 
                            savePlaylist( exPlaylist, playlistFileName);
                    }
                    else
                    {
                        // Reached when resources were unavailable or expansion produced no
                        // playlist.
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither an id nor a file name.
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            }
            else if( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.SAVE".equals( action))
            {
                // A null current playlist or a missing file name ends as ERROR_SAVING inside
                // savePlaylist.
                setStatus( PlaylistStatus.SAVING);
                Playlist inputPlaylist  = Radio192230_PlaylistManager.currentPlaylist;
                String playlistFileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist( inputPlaylist, playlistFileName);
            }
            else if( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager.action.CANCEL".equals( action))
            {
                // Cancellation already handled from onStartCommand
            }
        }
    }

    /**
     * Updates the field and persists the name. commit writes synchronously on this worker thread,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( "com.ralronex.narodnamuzika.Radio192230.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs == null) return;
        
        SharedPreferences.Editor editor = prefs.edit();
        if( editor == null) return;
        
        editor.putString( "STATUS", status.name());
        editor.commit();
    }

}
