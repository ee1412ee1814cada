/*
 * Runs playlist load, expand and save requests as an Android IntentService, handling each intent
 * in turn on its worker thread and reporting every outcome as a broadcast. A loaded or expanded
 * playlist is kept in a static field, so other components and later EXPAND and SAVE requests work
 * on the same object. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, and the static status queries read it from there. A CANCEL intent is acted on
 * in onStartCommand, where it sets a cancel flag and cancels the active loader and expander, so
 * the request being handled ends with a CANCELLED status.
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

public class Radio192191_PlaylistManager extends IntentService {

    /**
     * Shared across service instances. It is set after a successful load or expand, or through
     * setCurrentPlaylist, and is read by EXPAND and SAVE, so a SAVE with nothing loaded ends in
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy to
	 * cancel running work, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must come before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent. LOAD checks it after loading, and EXPAND checks
     * it before expanding.
     */
    private volatile boolean cancelled;

    public Radio192191_PlaylistManager() {
        super("Radio192191_PlaylistManager");
        }

    /**
     * Returns the playlist only if the loader finishes without being cancelled or failing and the
     * file is young enough. Otherwise it returns null with status NOT_FOUND, STALE or
     * ERROR_LOADING, or leaves the caller's LOADING status unchanged when the loader was cancelled
     * or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not added
                // to the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                    {
                    final long fileAge = currentTimeMillis - playlistStore.timestamp;
                    // A max age of zero or less turns the age check off. With the one-day default
                    // of 86,400,000 ms, a file saved two hours ago (age 7,200,000) is FRESH and a
                    // 25-hour-old file is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE.
                    if (maxAgeInMillis <= 0 || ((fileAge >= 0) && (fileAge <= maxAgeInMillis))) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        }
                    else setStatus(PlaylistStatus.STALE);
                    }
                }
            catch (final FileNotFoundException ex) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (final IOException ex) { ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
            }
        return result;
        }

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
        }
    
    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance and reflects the last status any instance set. A missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192191.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return result;
        }
    
    static void setCurrentPlaylist(final Playlist playlist)
    { currentPlaylist = playlist; }

	/**
	 * A null playlist or a null or empty filename is rejected at once with ERROR_SAVING and an
	 * error broadcast. A successful save sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename. An IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
            }
        // SAVING must be set before the loader starts writing, because onDestroy skips cancelling
        // the loader while the status is SAVING and so leaves a save in progress to finish.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
            return;
            } catch (final IOException ex) { ex.printStackTrace(); }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
        }
    
    /**
     * commit() writes synchronously, so a static status query made right after this call already
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192191.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
                }
            }
        }
    
    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
        }
    
    static boolean isExpanding(final ContextWrapper context)
    { return getStatus(context) == PlaylistStatus.EXPANDING; }
    
    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so both return true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
    
    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on shutdown. A load is cancelled by setting the
        // loader's state directly and an expansion through cancel(), in each case only if it is
        // running or pending.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
        }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.LOAD".equals(action)) {

            //--- Intent: LOAD ---
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // The max age defaults to one day when the extra is missing.
            final long maxAgeInMillisecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                }
            else {
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                // A result is reported only if nothing cancelled the request: the cancel flag, a
                // cancelled loader, or a cancelled expander all lead to CANCELLED_LOADING.
                if (cancelled == false && (playlistStore == null || playlistStore.isCancelled() == false) && (playlistExpander == null || playlistExpander.isCancelled() == false)) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers of
                            // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    else if (playlist == null) {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING if the loader reported failure without
                        // throwing.
                        playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                else { 
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    }
                }
            }

        else if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.EXPAND".equals(action)) {

            //--- Intent: EXPAND ---
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist the static field holds. When it holds none, the request
            // ends in ERROR_EXPANDING with neither filename nor id.
            final Playlist playlistToExpand = getCurrentPlaylist();
            if (playlistToExpand != null) {
                final String currentPlaylistId = playlistToExpand.id;
                // Each resource id defaults to 0. The caller must supply all four array ids, since
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int sourcesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Only an empty filename is excluded here, so a null filename still lets
                // saveAfterExpanding be true, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                    }
                else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source playlist's id, name, base path, format,
                        // genre and artist, plus the four string arrays, and builds a new Playlist
                        // from them.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] sources = resources.getStringArray(sourcesResId);
                            playlistExpander.basePath = playlistToExpand.basePath;
                            playlistExpander.format = playlistToExpand.format;
                            playlistExpander.genre = playlistToExpand.genre;
                            playlistExpander.artist = playlistToExpand.artist;
                            playlist = playlistExpander.expand(files, titles, descriptions, sources).build();
                            }
                        }
                    }
                // A cancelled expander takes priority over a built result. The id captured before
                // expanding names the playlist in the error broadcast.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers read the new one.
                        setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(playlistExpandedIntent);
                        }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    }
                }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                }
            }

        else if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.SAVE".equals(action)) {

            //--- Intent: SAVE ---
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Saves the static current playlist. If nothing has been loaded or expanded yet, this
            // gives ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
            }
        else if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
            }

        return;
        }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before the superclass queues it. A
        // CANCEL therefore takes effect while an earlier request is still being handled, and the
        // queued CANCEL later reaches onHandleIntent, which does nothing with it.
        if (intent != null) {
            if ("com.ralronex.narodnamuzika.Radio192191.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
        }
    }
