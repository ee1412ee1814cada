/*
 * Does playlist work on an IntentService's worker thread: LOAD reads a saved playlist and rejects
 * one that is too old, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a field and in private SharedPreferences under "STATUS", which the static query methods read
 * without a service instance. Outcomes go out as broadcasts, and successful loads and expansions
 * replace the static current playlist that EXPAND and SAVE read. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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

public class Radio192207_PlaylistManager
extends IntentService
{
    /**
     * Shared by every caller in the process; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so after a CANCEL this instance reports later
     * LOAD and EXPAND jobs as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader or expander in use so that a cancel or onDestroy on the main thread can
     * reach it while the worker runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can query
     * it; with no stored entry the answer is UNKNOWN. The stored text must be a PlaylistStatus
     * constant name for valueOf, and setStatus writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192207.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences!=null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND with SAVE_AFTER_EXPANDING moves from EXPANDING straight into SAVING within one
     * job, so this check covers that whole span.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Radio192207_PlaylistManager()
    {
        super("Radio192207_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents and handles them one at a time, so a CANCEL handled in
        // onHandleIntent would run only after the current job; catching it here lets it reach the
        // job in progress.
        if (intent!=null && "com.ralronex.narodnamuzika.Radio192207.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader!=null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander!=null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed to super, which queues it; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for a save is not cancelled here; a pending or running load, and a pending
        // or running expander, are.
        if (status!=PlaylistStatus.SAVING && loader!=null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander!=null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the load ends without cancel or failure and the file is fresh
     * enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left as the caller
     * set it when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxage)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader!=null)
        {
            try
            {
                // Taken before the load so the time spent reading does not add to the age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // a stored playlist older than maxage (or dated in the future) is not used
                    long age = start-loader.timestamp;
                    // A maxage of zero or less turns the check off. With the default maxage of
                    // 86,400,000 ms and a file stamped 90,000,000 ms before start, age exceeds
                    // maxage, so the status becomes STALE and null is returned.
                    if (maxage>0 && (age<0 || age>maxage))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch has to come before the IOException one; FileNotFoundException is its
                // subclass, and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success the status ends as SAVED and
     * a PLAYLIST_SAVED broadcast carries the filename, while a rejected argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist!=null && filename!=null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save also goes through the loader field, so onDestroy sees it and, with status
            // SAVING, leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader!=null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);

                    // Returning here keeps a successful save from reaching the error status below.
                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192207.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences!=null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor!=null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

        if (filename!=null)
        {
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId!=null)
        {
            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra, a stored playlist may be at most one day old.
                long maxage = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename!=null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxage);

                    // Any cancel signal wins, so even a successfully read playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist!=null)
                    {
                        if (playlist!=null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The STATUS extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A missing or empty filename ends the load as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Working from a local reference means a setCurrentPlaylist call during the
                // expansion does not change which playlist is expanded.
                Playlist curr = currentPlaylist;
                Playlist playlist = null;

                if (curr!=null)
                {
                    // Kept so the error broadcasts below can name the playlist even when no new
                    // one is built.
                    String newplaylistid = curr.id;
                    // Each extra names a string-array resource; the four arrays are read below and
                    // handed to the expander together.
                    int filesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean afterexpand = !"".equals(filename) && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curr.id);
                        return;
                    }
                    else if (curr!=null)
                    {
                        Resources res = getResources();

                        if (res!=null)
                        {
                            expander = new Playlist.PlaylistExpander(curr.id, curr.name);

                            if (expander!=null)
                            {
                                String[] files = res.getStringArray(filesId),
                                         titles = res.getStringArray(titlesId),
                                         descriptions = res.getStringArray(descriptionsId),
                                         trackTypes = res.getStringArray(trackTypesId);

                                // The expander gets the current playlist's base path, source,
                                // artist and format along with its id and name; expand consumes
                                // the four arrays and build produces the new playlist.
                                expander.basePath = curr.basePath;
                                expander.source = curr.source;
                                expander.artist = curr.artist;
                                expander.format = curr.format;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over a built playlist, which is then not made
                    // current.
                    if (expander!=null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newplaylistid);
                    }
                    else if (playlist!=null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist!=null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As after a load, the current playlist is replaced before receivers
                            // are told.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs in the same job, so the status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (afterexpand)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newplaylistid);
                    }
                }
                else
                {
                    // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.ralronex.narodnamuzika.Radio192207.PlaylistManager.action.CANCEL".equals(action))
            {
                //  cancelling is handled in onStartCommand
            }
        }
    }

}
