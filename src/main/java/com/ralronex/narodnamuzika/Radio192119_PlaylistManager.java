/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every status change goes into a volatile field and is
 * also written to the private "STATUS" preference, which lets the static helpers answer status
 * queries without a service reference. A loaded or expanded playlist is published in the static
 * currentPlaylist. EXPAND reads it as its source and SAVE writes it out, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, so it
 * can flag the running job instead of waiting in the queue behind it.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192119_PlaylistManager extends IntentService
{
    /**
     * Holds the last value given to setStatus. The broadcasts read it for their STATUS extra. It
     * is volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status             = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker uses it. savePlaylist also replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader    playlistLoader;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent. LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives each service instance (an IntentService stops once its queue is
     * empty) and is shared with callers through the two static accessors.
     */
    private static Playlist currentPlaylist = null;

    public Radio192119_PlaylistManager()
    {
        super("Radio192119_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the load finishes and is fresh. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed without
     * throwing, status stays at the caller's LOADING. The loader is kept in the field so CANCEL
     * can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long stalePlaylistAge)
    {
        Playlist playlist = null;
        
        if ((playlistLoader = new Playlist.PlaylistLoader()) != null)
        {
            try
            {
                // Taken before the load, so the time spent loading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // Example with the default limit of 86,400,000 ms: a timestamp 25 hours old
                    // gives age 90,000,000, which exceeds the limit, so the result is STALE and
                    // null. A negative age, meaning a timestamp in the future, is also stale. A
                    // limit of zero or less turns the check off.
                    if ((stalePlaylistAge > 0) && ((age < 0) || (age > stalePlaylistAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }                
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return(playlist);
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance, or UNKNOWN
     * when nothing has been stored. valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus foo = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192119.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            foo = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return(foo);
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast. An IOException falls through to that same path. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } 
      
    /**
     * Uses commit rather than apply, so the preference is written before this returns and the
     * static status helpers see the new value immediately.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192119.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Takes the STATUS extra from the current field, so callers must set the status before
     * calling. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * These helpers read only the persisted status, so they work from any component holding a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader is left alone while status is SAVING, so a save in progress is not cut short. A
     * pending or running load or expand is cancelled.
     */
    @Override
    public void onDestroy() 
    {
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) 
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;                
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time. CANCEL reaches this method too but
     * does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.LOAD".equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is 24 hours.
                long stalePlaylistAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if ((filename != null) && (!"".equals(filename))) 
                {
                    Playlist playlist = loadPlaylist(filename, stalePlaylistAge);
                    
                    // Cancellation is checked after the load, so a cancel during loading reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander counts
                    // as well.
                    if (cancelRequested || ((playlistLoader != null) && (playlistLoader.isCancelled())) || 
                            ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // the playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.EXPAND".equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND needs a current playlist. Without one it ends in ERROR_EXPANDING with no
                // id in the error broadcast.
                Playlist sourcePlaylist = getCurrentPlaylist();
                Playlist destPlaylist = null;
                if (sourcePlaylist != null)
                {
                    String currentPlaylistId = sourcePlaylist.id;
        
                    // Each extra names a string-array resource. Their contents go to the expander
                    // in the order files, titles, descriptions, types.
                    int playlistFilenames = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitles = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescriptions = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int playlistTypes = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    
                    // A null filename passes this test, because "".equals(null) is false. In that
                    // case savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before any expansion starts, so a CANCEL that arrived earlier skips
                    // the work entirely.
                    if (cancelRequested) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(playlistFilenames);
                                String[] titles = resources.getStringArray(playlistTitles);
                                String[] descriptions = resources.getStringArray(playlistDescriptions);
                                String[] types = resources.getStringArray(playlistTypes);
                                // Copies the base path, format, artist and genre from the source,
                                // so the expanded playlist keeps them.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.basePath = sourcePlaylist.basePath;
                                expander.format = sourcePlaylist.format;
                                expander.artist = sourcePlaylist.artist;
                                expander.genre = sourcePlaylist.genre;
                                destPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }                            
                    else if (destPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (destPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is published before broadcasting, and the broadcast
                            // carries its id.
                            currentPlaylist = destPlaylist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", destPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(destPlaylist, filename);
                        }
                    }                            
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.SAVE".equals(action)) 
            {
                // Set here and again inside savePlaylist when the inputs are valid. Invalid inputs
                // move straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio192119_PlaylistManager.getCurrentPlaylist(), filename);
            } 
            else if ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.CANCEL".equals(action)) 
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once. The
     * intent is still passed to super and later reaches onHandleIntent, where it is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if ((intent != null) && ("com.ralronex.narodnamuzika.Radio192119.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelRequested = true;
            if (playlistLoader != null)
            {
                // The loader is cancelled by setting its state field directly, while the expander
                // uses its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;                
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
