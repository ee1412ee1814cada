/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. All three share one static playlist that outlives any
 * single service instance. Every status change goes through setStatus, which writes it under the
 * key "STATUS" in a private preferences file, and the static readStatus helpers read it back for
 * callers without a service instance. CANCEL is caught earlier in onStartCommand on the main
 * thread, so it can stop a job the worker is still running.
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

/*
 * Radio192113_PlaylistManager is a service that loads, expands and saves
 * playlists on its worker thread. Results are announced through broadcasts
 * and the current status is kept in the shared preferences so that other
 * components can query it.
 */
public class Radio192113_PlaylistManager extends IntentService
{
    // Status variable
    private volatile PlaylistStatus status;
    
    // The one and only loaded/expanded playlist. It's a class/static variable. 
    private static Playlist loadedPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible to the worker.
     */
    private volatile boolean cancelled;
    
    // detail components
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Created anew for each EXPAND job and kept in a field so that CANCEL and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    
    /**
     * Returns null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    public Radio192113_PlaylistManager() {
        super("Radio192113_PlaylistManager");
        
        // Only kept in memory until the first setStatus call persists a value.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns the parsed playlist only when the load was neither cancelled nor failed and the file
     * is young enough; otherwise it returns null. The local variable shadows the static field, so
     * the shared playlist is left alone here and the caller decides whether to publish the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        Playlist loadedPlaylist = null;
        
        fileStore = new Playlist.PlaylistLoader();
        if(fileStore != null)
        {
            try
            {
                // start loading
                long now = System.currentTimeMillis();
                // Blocks the worker thread. fileStore is assigned first so that a CANCEL arriving
                // meanwhile can reach this loader.
                fileStore.load(this, filename);
                if(!fileStore.isCancelled() && !fileStore.hasFailed())
                {
                    // Example: now = 1,000,000 and timestamp = 900,000 give an age of 100,000 ms,
                    // which is fresh under the one-day default of 86,400,000.
                    long ageInMilliSecs = now - fileStore.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age means the
                    // timestamp lies in the future, and such a file also counts as stale.
                    if(maxAgeInMilliSecs > 0 && 
                        (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException notFics) // that file has not been saved. 
            {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be handled as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ics) 
            {
                ics.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }

    /**
     * Static so that activities can ask for the status without binding to the service. It returns
     * UNKNOWN when no status was ever stored. The stored text must be the name of a PlaylistStatus
     * constant, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt)
    {
        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        // This preferences name must match the one in setStatus, or the two would read and write
        // different files.
        prefs = ctxt.getSharedPreferences("com.ralronex.narodnamuzika.Radio192113.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            String statusString = null;
            if(prefs.contains("STATUS"))
            {
                statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistManagerStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistManagerStatus;
    }    
    
    static boolean isExpanding(ContextWrapper ctxt)
    {
        // Reads the persisted status, so the answer reflects the last setStatus call made by any
        // instance of the service.
        return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxt)
    {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt)
    {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Replaces the shared playlist from outside the service; a later SAVE writes whichever
     * playlist is set here.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success it broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if(fileStore == null)
            {
                return;
            }
            try
            {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // announce successful saving
                Intent broadcast = new Intent();
                broadcast.setAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            }
            catch(IOException ics) 
            {
                ics.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // announce saving error
        broadcastError(filename, null);
    }    

    /**
     * Updates the in-memory field, which onDestroy and the broadcast extras read, and then
     * persists the value. commit writes synchronously, so a readStatus call made right afterwards
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192113.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * before calling this. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() 
    {
        // unless we are saving, stop a running file store operation
        if(status != PlaylistStatus.SAVING && fileStore!=null && (fileStore.isRunning() || fileStore.isPending()))
        {
            // Sets the loader state directly to cancel a running or pending load. A save in
            // progress is left to finish.
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // if we can cancel the file store operation, do it.
        }
        // if the expanding of a playlist is still going on, cancel it.
        if(expander!=null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Each action follows the same order: set a status, do the work, then broadcast the outcome.
     * Receivers can therefore read a settled status when a broadcast arrives.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.LOAD".equals(action)) 
            {
                // Persisted before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the sender gives no maximum age.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // load and parse the saved playlist file
                if(filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Checked before looking at the result, so a playlist that finished loading
                    // after a cancel request is thrown away.
                    if(cancelled || (fileStore!=null && fileStore.isCancelled()) || (expander!=null && expander.isCancelled()))
                    {
                        // the loading of this playlist was cancelled. 
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null)
                    {
                        if(loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only an uncancelled, successful load replaces the shared playlist.
                            // The status stays FRESH, as loadPlaylist set it.
                            Radio192113_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, for example STALE when the
                        // file was older than the maximum age.
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // invalid filename for the playlist file to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.EXPAND".equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so a setLoadedPlaylist call during
                // expansion does not change what this job works on.
                final Playlist playlistToExpand = loadedPlaylist;
                if(playlistToExpand != null)
                {
                    final String playlistToExpandId = playlistToExpand.id;
                    // Each of the four ids defaults to 0 when the extra is missing. All four must
                    // name string-array resources, because they are all fetched before expanding.
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. Otherwise the flag comes from the extra,
                    // and a null filename with the flag set leads savePlaylist to report
                    // ERROR_SAVING.
                    final boolean wantSave = "".equals(filename) ? false : intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
     
                    // expand the playlist  
                    Playlist expandedPlaylist = null;
                    // An early check so that a job cancelled while it waited in the queue does no
                    // resource work; the return skips the rest of the action.
                    if(cancelled)
                    {
                        // the expanding of this playlist was cancelled.
                        // no expanded playlist to save so ...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if(playlistToExpand != null)
                    {
                        Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // Stored in the field before expand runs so that a cancel from the
                            // main thread can interrupt it. Its base path, format, genre and
                            // artist are copied from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.basePath = playlistToExpand.basePath;
                                expander.format = playlistToExpand.format;
                                expander.genre = playlistToExpand.genre;
                                expander.artist = playlistToExpand.artist;
                                
                                // Blocks until expansion ends; a cancelled expander is detected
                                // just below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //
                    // the expander may have been cancelled while expanding
                    //
                    if(expander!=null && expander.isCancelled())
                    {
                        // the expanding of this playlist was cancelled.
                        // no playlist to save so ...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancellation is tested before success, so a playlist built after a
                        // cancel is discarded and the shared playlist is kept.
                        broadcastError(null, playlistToExpandId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so a receiver calling
                            // getLoadedPlaylist sees the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        
                        if(wantSave)
                        {
                            // Runs after the EXPANDED broadcast; the status then moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else
                {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist has been loaded yet, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.SAVE".equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                // get the currently loaded playlist and save it
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is shared at this moment; if that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Radio192113_PlaylistManager.loadedPlaylist, filename);
            }
            else if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is how CANCEL takes effect while
     * the worker is busy with an earlier job. The CANCEL intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192113.PlaylistManager.action.CANCEL".equals(action)) 
            {
                cancelled = true; // checked by the loading and expanding of a playlist
                if(fileStore != null)
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel the file store operation
                if(expander != null)
                    expander.cancel();
                this.stopSelf();  // stop this service
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
