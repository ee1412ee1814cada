/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome by broadcast. LOAD reads a playlist file, rejects it when it is older
 * than a maximum age, and on success stores it in the static current playlist. EXPAND builds a
 * fuller playlist from that current playlist plus four string-array resources and can then save
 * it; SAVE writes the current playlist to a file. Each step records its PlaylistStatus both in a
 * field and in private shared preferences, so the static query helpers can report progress from
 * any component without the service instance. CANCEL is acted on at once in onStartCommand,
 * setting flags that the worker checks after loading or expanding.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192089_PlaylistManager extends IntentService
{
    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back; both sides must use the same pair.
     */
    private static final String PREFS_KEY = "com.ralronex.narodnamuzika.Radio192089.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
        
    /**
     * Request actions dispatched in onHandleIntent; CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.action.CANCEL";
    
    /**
     * Request extras; EXTRA_FILENAME is also echoed back in the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Reply extras: STATUS holds a PlaylistStatus name, PLAYLIST_ID the id of the playlist being
     * expanded.
     */
    private static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_SAVED = 
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = 
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = 
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";    
    private static final String ACTION_ERROR =
            "com.ralronex.narodnamuzika.Radio192089.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; LOAD and EXPAND check it to report a cancelled result.
     */
    private volatile boolean cancelled;
    
    public Radio192089_PlaylistManager()
    {
        super("Radio192089_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need only a context,
     * not a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus curStatus = readStatus(ctxWrapper);
        if (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING)
            return true;
        
        return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus curStatus = readStatus(ctxWrapper);
        if (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING)
            return true;
        
        return false;
    }
    
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus curStatus = readStatus(ctxWrapper);
        if (curStatus == PlaylistStatus.EXPANDING)
            return true;
        
        return false;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise valueOf converts the stored text,
     * which throws IllegalArgumentException unless it is a PlaylistStatus constant name, as
     * setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;        
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
        {
            String statusFromPrefs = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusFromPrefs);
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // On shutdown a pending or running loader is marked cancelled unless a save is under way,
        // while an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            // don't cancel saving
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
                
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier job; the intent still goes to super and is
        // queued, then ignored by onHandleIntent.
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;
                
                if (playlistLoader != null)
                {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes a playlist through a PlaylistLoader wrapped around it. A null playlist, a null or
     * empty filename, or an IOException all end as ERROR_SAVING with an error broadcast; success
     * sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist pl, String filename) 
    {
        boolean error = true;
        
        if (pl != null && filename != null && !"".equals(filename))    
        {
            // Set before writing so onDestroy sees SAVING and leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new PlaylistLoader(pl);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                error = false;
            }
            catch (IOException e)
            {
                e.printStackTrace();            
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the loaded playlist only when the file is fresh, setting FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING on the way. A cancelled or failed load returns null and sets no status here,
     * leaving the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist pl = null;
        
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                
                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed())
                    {
                        long openedFileLastModified = playlistLoader.timestamp;
                        // a file dated in the future or older than maxAgeMillis is stale
                        if (maxAgeMillis > 0L && (now - openedFileLastModified < 0L || now - openedFileLastModified > maxAgeMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            pl = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of its superclass IOException so a missing file is reported as
                // NOT_FOUND; swapping the two catch blocks would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();            
            }
        }
        
        return pl;
    }
    
    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; the field is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        
        // save to shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(broadcastIntent);        
    }
    
    /**
     * Runs on IntentService's single worker thread, handling queued intents one at a time in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
                // Persisted before any work so isLoadingOrExpanding reports true during the load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist came back.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) || 
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {                            
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending so a receiver calling getCurrentPlaylist
                                // gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {               
                setStatus(PlaylistStatus.EXPANDING);
                
                String playlistId = null;

                // With no current playlist the request ends as ERROR_EXPANDING with a null
                // playlist id.
                Playlist pl = currentPlaylist;
                Playlist expandedPl = null;
                if (pl != null)
                {
                    playlistId = pl.id;
                    
                    // Each id defaults to 0 and is passed to getStringArray, so the caller must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpandingFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string;
                    // savePlaylist checks the name again.
                    final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled)
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, pl.id);
                        return;
                    }
                    else
                    {    
                        Resources res = getResources();
                        if (res != null)
                        {
                            // A new expander per request, seeded with the source playlist's id,
                            // name, base path, source, genre and format so the built playlist
                            // keeps them.
                            playlistExpander = new PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null)
                            {                        
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.basePath = pl.basePath;
                                playlistExpander.source = pl.source;
                                playlistExpander.genre = pl.genre;
                                playlistExpander.format = pl.format;
                    
                                expandedPl =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during expansion discards the built playlist and reports
                    // CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPl != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                        
	                        if (expandedPl != null)
	                        {							                                
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // Replaced before sending, so receivers of EXPANDED read the
	                            // expanded playlist.
	                            currentPlaylist = expandedPl;
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
	                            sendBroadcast(broadcastIntent);
	                        }
                        
	                        // Runs on this same worker thread after the EXPANDED broadcast, so the
	                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
	                        if (saveAfterExpanding)
	                        {
	                        	savePlaylist(expandedPl, saveAfterExpandingFilename);
	                        }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, playlistId);
                }                               
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                // Set before validation; savePlaylist moves it to ERROR_SAVING when the current
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
            	//handled in onStartCommand
            }
        }
    }
    
}
