/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, a playlist id or a status name.
 * Loading reads a stored playlist through Playlist.PlaylistLoader and keeps it unless it is older
 * than a positive maximum age. Expanding builds a new playlist from the current one plus four
 * string-array resources, and can then save it. Results go into a static current playlist that
 * load, expand, save and the static accessors share. Every status change is written both to a
 * field and to private shared preferences, so other components can poll it through readStatus and
 * the isXxx helpers, while a cancel intent is caught in onStartCommand before it is queued.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192116_PlaylistManager extends IntentService
{
    /**
     * Last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS. It is volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save; onStartCommand and onDestroy may set its state to
     * CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared within this instance; a load checks it after
     * loading, an expand checks it before starting.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a service instance that is stopped and later recreated; a successful
     * load or expand replaces it, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted in shared preferences rather than the field, so any component can
     * call it whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        return s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus s = readStatus(context);
        return s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING;
    }

    public Radio192116_PlaylistManager()
    {
        super("Radio192116_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Cancels loading or expanding that is still pending or running. A loader doing a save is left
     * alone because status is then SAVING.
     */
    @Override
    public void onDestroy()
    {
        if (status!=PlaylistStatus.SAVING && playlistStorage!=null && (playlistStorage.isPending() || playlistStorage.isRunning()))
        {
        	playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander!=null && (playlistExpander.isPending()||playlistExpander.isRunning()))
        {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Called on the worker thread for one intent at a time; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; zero or a negative value turns the age
                // check in loadPlaylist off.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename!=null && !"".equals(filename))
                {
                    Playlist result = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation wins over a result, so even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING. The expander check also sees an expander left
                    // over from an earlier expand in this instance.
                    if (cancelled || (playlistStorage!=null&&playlistStorage.isCancelled()) || (playlistExpander!=null&&playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result!=null)
                    {
                        if (result!=null)
                        {
                            final Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist changes only on success; status stays
                            // FRESH, as loadPlaylist set it.
                            currentPlaylist = result;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bi);
                        }
                    }
                    else
                    {
                        // A null result that was not cancelled carries whatever status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bi);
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
                // Expanding needs a current playlist from an earlier load or expand; without one
                // it reports ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                if (source==null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                // Each id must name a string-array resource; 0 is used when an extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a non-empty filename. A null filename passes this test, and
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else
                {
                    result = source;
                    if (result!=null)
                    {
                        final Resources resources = getResources();
                        if (resources!=null)
                        {
                            // A fresh expander per request, seeded with the source id and name;
                            // base path, format, artist and genre are copied over so the built
                            // playlist carries them.
                            playlistExpander = new Playlist.PlaylistExpander(result.id, result.name);
                            if (playlistExpander!=null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.basePath = result.basePath;
                                playlistExpander.format = result.format;
                                playlistExpander.artist = result.artist;
                                playlistExpander.genre = result.genre;
                                // From here result is the built playlist, not the source.
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else { result=  null; }
                        } else { result = null; }
                    }
                    else { result = null; }
                }
                // Checked after expand returns, so a cancel that arrives while it runs is reported
                // as CANCELLED_EXPANDING whatever expand returned.
                if (playlistExpander!=null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                }
                else if (result!=null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result!=null)
                    {
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the expanded playlist.
                        currentPlaylist = result;
                        bi.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(bi);
                    }
                    if (saveAfterExpanding)
                    {
                        // Runs on the same worker thread after the expanded broadcast; status then
                        // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, source.id);
                }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist source = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(source, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, ahead of the queue, so a cancel reaches work
     * already running on the worker thread. The cancel intent still goes to the superclass and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStorage!=null) { playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (playlistExpander!=null) { playlistExpander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when the load succeeded and the data is fresh. Otherwise it
     * returns null, and the reason is left in status or in the loader's cancelled or failed state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage!=null)
        {
            try {
            // The time is taken before load, so a slow load does not make the data look older.
            final long now = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (playlistStorage.isCancelled()||playlistStorage.hasFailed()) { return null; }
            final long age = now - playlistStorage.timestamp;
            // A timestamp in the future gives a negative age and also counts as stale. With the
            // one-day default, data saved 25 hours earlier has an age of 90,000,000 ms, which is
            // above 86,400,000, so it is STALE and null is returned.
            if (maxAgeMillisecs>0 && (age<0||age>maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
            }
            else {
            result = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            }
            } catch (final FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Writes the playlist through a new loader that wraps it, then broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an error broadcast. Keeping the loader in playlistStorage lets a cancel reach it.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist!=null && filename!=null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage==null)
            {
                return;
            }
            try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent bi = new Intent();
            bi.setAction(BROADCAST_PLAYLIST_SAVED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(bi);
            // Returning here keeps the success path out of the error reporting below.
            return;
            } catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the field and persists the name with commit, which writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs!=null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null)
            {
                editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }        
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs!=null)
        {
            if (prefs.contains(PREFERENCE_KEY_STATUS))
            {
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /**
     * Sends BROADCAST_ERROR with the current status name; filename and playlist id are added only
     * when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) { bi.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId!=null) { bi.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(bi);        
    }
    
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    
    /**
     * onHandleIntent dispatches on these actions; CANCEL is also caught in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID"; //int
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID"; //int
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //int
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //int
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //boolean
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"; //String
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS"; //long
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"; //PlaylistStatus name
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192116.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, worked out in long arithmetic.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000l*60l*60l*24l;
}
