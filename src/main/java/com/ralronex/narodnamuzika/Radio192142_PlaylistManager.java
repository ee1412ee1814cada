/*
 * Runs playlist work on a background queue: a load intent reads a saved playlist and keeps it only
 * if its timestamp is within a maximum age, an expand intent builds a fuller playlist from four
 * string-array resources, and a save intent writes the current playlist to a file. Each outcome
 * goes out as a broadcast carrying the file name or playlist id. Progress is kept in the status
 * field and also in private shared preferences, so other components can poll it through the static
 * status checks without a service instance. The loaded or expanded playlist sits in a static field
 * that outlives each service instance, and a cancel intent is caught in onStartCommand, ahead of
 * the queue, where it flags the loader and expander.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.IOException;

public class Radio192142_PlaylistManager extends IntentService
{
    /**
     * Returns the playlist last loaded or expanded here, or whatever setCurrentPlaylist stored; it
     * is null until one of those has happened.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Reads the file through a new loader, which is kept in the loader field so a cancel can reach
     * it, and returns the playlist only when the load finished and its timestamp is recent enough.
     * The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the loader reports cancelled
     * or failed without throwing, the status is left as the caller set it and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                long thisLastModTime = loader.timestamp; 
                    if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Example with the default maximum of one day (86,400,000 ms): a file stamped
                    // two hours ago has age 7,200,000 and is FRESH, while one stamped 25 hours ago
                    // has age 90,000,000 and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE.
                    long age = currentTime - thisLastModTime;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds))
                    {
                        // The playlist is taken from the loader only on the fresh path, so a stale
                        // file yields null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (java.io.FileNotFoundException e)
            {
                // A missing file is caught before the general IOException, so it gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio192142_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Radio192142_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none has been written yet.
     * setStatus always stores an enum constant's name, so valueOf turns it back into the same
     * constant; any other stored string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192142.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Replaces the shared playlist that a later save or expand intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED with the file name.
     * errorSaving starts true and is cleared only after save returns, so a null playlist, a null
     * or empty file name, or an IOException each end in ERROR_SAVING followed by an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;
        if (playlist != null)
        {
            if (filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                {
                    return;
                }
                try
                {
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that reads the status
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.ralronex.narodnamuzika.Radio192142.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                            filename);
                    Radio192142_PlaylistManager.this.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the status in the field, which broadcastError and the not-loaded broadcast read, and
     * persists its name under the same preferences file and key that readStatus uses. commit
     * writes synchronously, so the value is stored before the handler moves on.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192142.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, so callers set the specific error
     * status first. The file name and playlist id extras are added only when non-null, and
     * receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * The static status checks read the persisted value rather than the instance field, so they
     * work from any component with a Context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
        // while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // On destruction a pending or running load is marked cancelled, but not while the status
        // is SAVING, so a save in progress is left to finish; a pending or running expansion is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
     * action string; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before any work so pollers see the service busy; if the
                // loader stops without an exception, this is the status the not-loaded broadcast
                // reports.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to one day.
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // The cancel checks come before the playlist check, so a cancel wins even when
                    // a playlist was read, and the result is reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.ralronex.narodnamuzika.Radio192142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one; the status
                            // stays FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                                    filename);
                            Radio192142_PlaylistManager.this.sendBroadcast(broadcast);
                        }
                    }
                    else 
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.ralronex.narodnamuzika.Radio192142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without
                        // throwing.
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                                filename);
                        Radio192142_PlaylistManager.this.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A null or empty file name is treated as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so the whole expansion works on one snapshot
                // even if another call replaces it.
                final Playlist thisPlaylist = currentPlaylist;
                Playlist playlist = null;
                // listId sits outside the null check so the later error broadcast can name the
                // playlist that failed to expand.
                String listId = null;
                if (thisPlaylist != null)
                {
                    listId = thisPlaylist.id;
                    // Each of the four resource ids must be supplied, because the default 0 is not
                    // a valid resource id and getStringArray throws Resources.NotFoundException
                    // for it.
                    final int filesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    final String filename = intent.getStringExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"); 

                    // A null file name passes the empty-string test here, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    
                    // A cancel that arrived before expansion began stops here with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    else if (thisPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in its field before expand runs, so
                            // onStartCommand and onDestroy can cancel it partway through.
                            expander = new Playlist.PlaylistExpander(thisPlaylist.id,
                                    thisPlaylist.name);
                            if (expander != null)
                            {
                                // carry the playlist's metadata over to the expanded copy
                                expander.basePath = thisPlaylist.basePath;
                                expander.format = thisPlaylist.format;
                                expander.genre = thisPlaylist.genre;
                                expander.artist = thisPlaylist.artist;
                                // expand receives the file, title, description and track-type
                                // arrays in that order, and build yields the new playlist.
                                playlist = expander.expand(
                                                resources.getStringArray(filesResId),
                                                resources.getStringArray(titlesResId),
                                                resources.getStringArray(descriptionsResId),
                                                resources.getStringArray(typesResId))
                                            .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that was built is
                    // discarded when the expander reports cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.ralronex.narodnamuzika.Radio192142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the shared playlist is swapped in before
                            // PLAYLIST_EXPANDED is sent, and this new playlist is the one an
                            // optional save then writes.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            Radio192142_PlaylistManager.this.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else 
                    {
                        // A null result without a cancel means the expansion produced nothing or
                        // no Resources object was available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                }
                else 
                {
                    // Expanding needs a current playlist from an earlier load, expand or
                    // setCurrentPlaylist; without one the error broadcast carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
                // treats a null playlist or file name as a save error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel reaches the work in progress instead of waiting its turn behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192142.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // super.onStartCommand still receives the cancel intent afterwards, and
                // onHandleIntent does nothing for that action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are written on the worker thread and read or changed by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the load and expand handlers test it before reporting a result.
     */
    private volatile boolean cancelled;
    /**
     * The last status set by this instance; it starts as UNKNOWN, which is also what readStatus
     * returns before anything is persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
