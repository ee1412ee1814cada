/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeps the result in the static currentPlaylist, and reports each outcome as a broadcast. Every
 * step records a PlaylistStatus twice: in the volatile status field, and in private
 * SharedPreferences, where other components query it through readStatus and the is* helpers.
 * CANCEL is acted on in onStartCommand, which runs on the main thread while a queued intent may
 * still be working. It sets cancelled and cancels the active loader or expander, and
 * onHandleIntent checks these flags once the work returns. EXPAND works on whatever playlist a
 * prior LOAD or setCurrentPlaylist left behind, and can chain into savePlaylist.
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
 * IntentService, который асинхронно загружает, расширяет и сохраняет плейлист
 * и сообщает о результате широковещательными сообщениями.
 * @see IntentService
 */
public class Radio192086_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * only ever set to true here.
     */
    private volatile boolean        cancelled;
    /**
     * Mirrors the last value passed to saveStatus; broadcastError and the NOT_LOADED broadcast
     * send its name, so it must be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances and by callers through the static getter and setter; replaced only
     * after a successful LOAD or EXPAND, before the matching broadcast goes out.
     */
    private static   Playlist       currentPlaylist;
    /**
     * Holds the most recent loader, whether loadPlaylist or savePlaylist created it; cancellation
     * works by setting its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192086_PlaylistManager() {
        super("Radio192086_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist incomingPlaylist) {
        currentPlaylist = incomingPlaylist;
    }

    /**
     * Reads the STATUS key from the same preferences file that saveStatus writes, returning
     * UNKNOWN when the key is absent; a stored string that names no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192086.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isSavingOrExpanding below, this re-reads preferences on every call, so it reflects the
     * last committed status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first, then commit() writes synchronously, so a readStatus call made after
     * this returns already sees the new value.
     */
    private void saveStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192086.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Intents reach onHandleIntent only one after another, so CANCEL is handled here to reach a
     * load or expand already in progress. The intent is still passed to super and later arrives at
     * the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a running loader is left alone, so a save in progress is not
        // marked cancelled when the service stops; the expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before anything else, so readers see it for the whole load;
                // loadPlaylist then overwrites it.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                // по умолчанию - одни сутки
                final long maxAgeMilliSecs = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist that finished just before the
                    // cancel is discarded, and CANCELLED_LOADING replaces the FRESH status set in
                    // loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist so that the id, fields and error reports
                // all refer to the same object.
                final Playlist expandeePlaylist = currentPlaylist;
                if (expandeePlaylist != null) {
                    final String expandeeId = expandeePlaylist.id;
                    // The four arrays are read and passed together to expand. Their ids come
                    // only from these extras, which default to 0.
                    final int filesResource = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResource = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResource = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResource = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off: a null filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent began stops it before any resources
                    // are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeePlaylist.id);
                        return;
                    } else if (expandeePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(expandeePlaylist.id, expandeePlaylist.name);
                            if (expander != null) {
                                // A resource id left at its default of 0 makes getStringArray
                                // throw Resources.NotFoundException, and nothing here catches it.
                                final String[] files = resources.getStringArray(filesResource);
                                final String[] titles = resources.getStringArray(titlesResource);
                                final String[] descs = resources.getStringArray(descsResource);
                                final String[] types = resources.getStringArray(typesResource);
                                // The volatile field is read once, so the setup and the expand
                                // call use the same object even if the field is reassigned.
                                final Playlist.PlaylistExpander activeExpander = expander;
                                activeExpander.basePath = expandeePlaylist.basePath;
                                activeExpander.format = expandeePlaylist.format;
                                activeExpander.genre = expandeePlaylist.genre;
                                activeExpander.artist = expandeePlaylist.artist;
                                expandedPlaylist = activeExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy while expand runs takes
                    // priority over any playlist already built.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeeId);
                    } else if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandeeId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist; a null currentPlaylist or filename
                // ends in ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.action.CANCEL".equals(action)) {
                // отмена обрабатывается в onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the loader neither failed nor was cancelled and the stored data
     * is fresh enough; in every other case it returns null. Age is the load start time minus
     * loader.timestamp. With the default maximum of 86400000 ms, a timestamp 2 hours old gives
     * 7200000 ms, which is FRESH. A timestamp in the future gives a negative age, which is STALE.
     * A maximum of 0 or less skips the age check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field before load starts, so that a CANCEL or onDestroy can reach it
        // during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadingStartTimeInMillies = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Measured from the start of loading, so the time spent reading the file does
                    // not count towards the age.
                    final long ageInMilliSecs = loadingStartTimeInMillies - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs)) {
                        result = loader.getPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    } else {
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. The loader is kept in the
     * field, but because status is SAVING, onDestroy does not cancel it. Only IOException is
     * caught.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralronex.narodnamuzika.Radio192086.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
