/*
 * Runs playlist work on a background worker: loading a saved playlist, expanding the current one
 * from string-array resources, and saving it, chosen by the Intent action. The loaded or expanded
 * playlist goes into a static field that callers read through getCurrentPlaylist, so EXPAND and
 * SAVE work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each step
 * records a PlaylistStatus in both the instance field and private SharedPreferences, which the
 * static helpers read from any ContextWrapper. Results go out as broadcasts. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks.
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

public class Radio192172_PlaylistManager extends IntentService {
    
    /**
     * Static, so one playlist is shared by every instance and caller; it stays null until a LOAD
     * or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND
     * handlers.
     */
    private volatile boolean cancelled;
    /**
     * Holds the status most recently passed to setStatus; broadcastError sends its name so
     * receivers learn why a step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio192172_PlaylistManager() {
        super("Radio192172_PlaylistManager");
        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the loader finishes without being cancelled or failing and
     * the saved copy is not stale; otherwise it returns null and the status explains why. For
     * example, with the one-day default (86,400,000 ms), a file saved an hour ago has an age of
     * 3,600,000 ms and is FRESH. A timestamp in the future gives a negative age, which counts as
     * STALE.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent loading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure no status is set here, so it stays as the caller left it
                // (LOADING), and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // When maxAgeMillis is zero or negative, the age check is skipped and any
                    // saved playlist is accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // There already is a saved playlist for this source, but
                        // it is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Either age is within maxAgeMillis, OR
                        // maxAgeMillis is <= 0 so there's no max age limit.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without binding to the service. It
     * gives UNKNOWN when nothing was stored yet; valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192172.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING then SAVED, and PLAYLIST_SAVED is broadcast with the
     * filename.
     */
    private void savePlaylist(final Playlist playlistToSave,
                              final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value;
     * this runs on the worker thread, where blocking is acceptable.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = this.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192172.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist id extras are added only when non-null, so receivers must check for
     * them.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This and the next two helpers judge only the persisted status, so they reflect the last
     * setStatus by any service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**************************************************************************
     * OVERRIDDEN METHODS
     **************************************************************************/
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress is not cut off
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to one day.
                final long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                              DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Treats the load as cancelled if CANCEL arrived, the loader was cancelled, or
                    // an expander left over from an earlier EXPAND in this instance is marked
                    // cancelled.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Sends the status that loadPlaylist left (STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING), so receivers can tell why no
                            // playlist came back.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);                  
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it ends as ERROR_EXPANDING.
                Playlist playlistToExpand = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the filename is not the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) ? (intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) : false;
                    // Cancellation is checked once before expanding; a later cancel is seen
                    // through the expander's own state after expand returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The expander copies id, name, base path, source, format and
                                // genre from the current playlist, so the expanded playlist keeps
                                // the same identity.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    final String[] fileNames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                    playlistExpander.basePath = playlistToExpand.basePath;
                                    playlistExpander.source = playlistToExpand.source;
                                    playlistExpander.format = playlistToExpand.format;
                                    playlistExpander.genre = playlistToExpand.genre;
                                    playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypesStr).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, and the current playlist is
                    // left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the expanded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the broadcast, so the status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again once its inputs pass the checks; if they fail,
                // this is replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing, handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once even
     * while the worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            if ("com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy. The CANCEL intent is still passed to
                // super below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        int result = super.onStartCommand(intent, flags, startId);
        return result;
        
    }

}
