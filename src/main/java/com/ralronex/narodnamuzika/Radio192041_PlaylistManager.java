/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an age check,
 * expanding the shared current playlist from string-array resources, and saving it to a file. Each
 * request arrives as an intent action in onHandleIntent, which routes it to loadPlaylist, the
 * inline expand step or savePlaylist, and each outcome is announced as a broadcast carrying the
 * default category. Progress is kept both in a field and in private SharedPreferences through
 * setStatus, so other components can query it with getStatus and the is* helpers without binding.
 * The resulting playlist is kept in a static field that outlives the service instance. A cancel
 * request is caught in onStartCommand, ahead of the worker queue, and marks the loader and
 * expander cancelled.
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

public class Radio192041_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions sent on each outcome; every one is sent with CATEGORY_FOR_ALL, so a
     * receiver's filter must list that category to match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD         = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND       = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.EXPAND";
    public static  final String ACTION_SAVE         = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.SAVE";
    public static  final String ACTION_CANCEL_ALL   = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager.action.CANCEL";
    public static final String CATEGORY_FOR_ALL     = "android.intent.category.DEFAULT";

    /**
     * Read with a default of one day in milliseconds; only values above zero trigger the age
     * check, so -1 or 0 turn it off.
     */
    public static final String EXTRA_LOAD_MAX_AGE_MS        ="com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";//Long (-1 means no age check)
    public static final String EXTRA_EXPAND_SAVE_AFTER      ="com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";//Boolean
    /**
     * Holds the same key string as EXTRA_SAVE_FILENAME, so load, expand and save requests all read
     * their file name from one extra.
     */
    public static final String EXTRA_EXPAND_FILENAME        ="com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID           ="com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";//int
    public static final String EXTRA_TRACK_TYPES_RES_ID     ="com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";//int
    public static final String EXTRA_TITLES_RES_ID          ="com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";//int
    public static final String EXTRA_DESCRIPTIONS_RES_ID    ="com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";//int
    public static final String EXTRA_SAVE_FILENAME          ="com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS                 ="com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            ="com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding only the status name, so the status survives the service being
     * destroyed and can be read from any context.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.ralronex.narodnamuzika.Radio192041.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist stays reachable after the service stops; it is
     * replaced after a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist= playlist;
    }
    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sp = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(PLAYLIST_MANAGER_PREFS_STATUS))
            {
                String statusString = sp.getString(PLAYLIST_MANAGER_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusString);
            }
        }
        return s;
    }
    public Radio192041_PlaylistManager()
    {
        super("Radio192041_PlaylistManager");
    }

    /**
     * Sets the in-memory status and persists its name synchronously with commit, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e!= null)
            {
                e.putString(PLAYLIST_MANAGER_PREFS_STATUS,status.name());
                e.commit();
            }
        }

    }
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the save loader, so it is not marked cancelled; a
        // running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Returns the playlist only when the load finished uncancelled, without failure and within
     * maxAge; otherwise it returns null and leaves the status as STALE, NOT_FOUND, ERROR_LOADING,
     * or still LOADING after a cancel or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist pl = null;
        loader=new Playlist.PlaylistLoader();
        if (loader!=null)
        {
            try
            {
                // The time is taken before loading so the load's own duration does not count
                // toward the age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With maxAge 86,400,000 (one day) and a file stamped two days earlier, pAge
                    // is 172,800,000, above maxAge, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative pAge and is also stale.
                    final long pAge = currentTime - loader.timestamp;
                    if (maxAge > 0 && (pAge < 0 || pAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        pl=loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);}
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    /**
     * A null playlist or a null or empty filename skips the save and goes straight to
     * ERROR_SAVING; on success the method returns before the error broadcast.
     */
    private void savePlaylist(Playlist pl, final String filename)
    {
        if (pl !=null && filename !=null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which onDestroy then
            // leaves alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader==null)
            {
                return;
            }
            try
            {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(CATEGORY_FOR_ALL);
                i.putExtra(EXTRA_SAVE_FILENAME, filename);
                sendBroadcast(i);
                return;
            }
            catch (IOException e) {e.printStackTrace();}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    /**
     * Sends the current status name so receivers can tell the cause apart, which is why callers
     * set the status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,final String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(CATEGORY_FOR_ALL);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_SAVE_FILENAME, filename);
        }
        if (playlistId!= null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }
        sendBroadcast(i);
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MS,DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                if (filename != null && ! "".equals(filename))
                {
                    pl = loadPlaylist(filename,maxAge);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(CATEGORY_FOR_ALL);
                            // The static playlist is set before the broadcast so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_SAVE_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or an uncancelled loader
                        // failure; the status name tells receivers which.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(CATEGORY_FOR_ALL);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_SAVE_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename,null);}
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load or expand left; with none,
                // it fails at once with ERROR_EXPANDING and no id.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId=null;
                if (oldPlaylist != null)
                {
                    playlistId =oldPlaylist.id;
                    // A missing resource id extra defaults to 0, which getStringArray cannot
                    // resolve, so it throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    Playlist pl = null;
                    final String filename = intent.getStringExtra(EXTRA_EXPAND_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER,false));
                    // A cancel received before expansion begins is reported with the old
                    // playlist's id and ends the request.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        final Resources rsrcs = getResources();
                        if (rsrcs != null)
                        {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander !=null)
                            {
                                final String[] files = rsrcs.getStringArray(filesResId);
                                final String[] titles = rsrcs.getStringArray(titlesResId);
                                final String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                                final String[] trackTypes = rsrcs.getStringArray(trackTypesResId);
                                // Copies the playlist metadata so the expanded list keeps the
                                // base path, format, source and genre of the old one.
                                expander.basePath = oldPlaylist.basePath;
                                expander.format = oldPlaylist.format;
                                expander.source = oldPlaylist.source;
                                expander.genre = oldPlaylist.genre;

                                // The arrays go in the order files, titles, descriptions, track
                                // types, and build() yields the new playlist under the old id and
                                // name.
                                pl=expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand() runs is reported here.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (pl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(CATEGORY_FOR_ALL);
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            sendBroadcast(i);
                        }
                        // The save runs only after the expanded broadcast, so receivers hear
                        // EXPANDED before SAVED or the save error.
                        if (saveAfter) { savePlaylist(pl, filename); }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null,null);}
            }
            else if (ACTION_SAVE.equals(action))
            {
                // The save uses the static current playlist; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fn = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                savePlaylist(currentPlaylist,fn);
            }
            else if (ACTION_CANCEL_ALL.equals(action)) {}
        }
    }
    /**
     * IntentService handles intents one at a time on its worker thread, so a cancel is acted on
     * here on the main thread instead of waiting behind the running request; the intent still goes
     * to super and later reaches onHandleIntent, which does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL_ALL.equals(action))
            {
                // The flag, loader state and expander are all marked so whichever step is running
                // sees the cancel before stopSelf ends the service.
                cancelled=true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
    static boolean isExpanding(final ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service
     * instance is gone.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
