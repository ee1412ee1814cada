/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Progress is kept both in
 * the volatile status field and, through setStatus, in private SharedPreferences, so other
 * components can poll it with the static getStatus helpers without a reference to the service. The
 * last loaded or expanded playlist is held in a static field that EXPAND uses as its source and
 * SAVE writes out, so one of those must have succeeded (or setCurrentPlaylist been called) before
 * they can act. A CANCEL intent is acted on in onStartCommand, which marks the running loader or
 * expander as cancelled.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192226_PlaylistManager extends IntentService {

    /**
     * Shared by all callers of the static accessors; set after a successful load or expand, read
     * by EXPAND as the playlist to expand and by SAVE as the playlist to write.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value given to setStatus and is what broadcasts report, while the static
     * getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it, so any later LOAD or EXPAND handled by this same instance also ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so any component holding a ContextWrapper can call
     * them even while the service is not running; they see whatever setStatus last wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is recent enough, else null; status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before the load, so the age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Example with the default maxAge of one day (86,400,000 ms): a file stamped 2
                    // hours earlier gives age 7,200,000 and is FRESH; one stamped 2 days earlier
                    // gives 172,800,000 and is STALE. A maxAge of 0 or less accepts any age, and a
                    // timestamp later than now gives a negative age, which counts as STALE.
                    long age = now - loader.timestamp;
                    // a saved playlist is only used while it is not older than maxAge
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than as an error; this catch has
                // to come before the IOException one, since FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an ERROR broadcast; a null playlist, a null or empty file
     * name, and an IOException from save all take the error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		boolean result = false;
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
					loader.save(this, fileName);
					result = true;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
                }
			}
		}
		if (result) {
			setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(
		    		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
	        sendBroadcast(broadcastIntent);
		}
		else {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
		}
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN until something has been stored; setStatus stores the enum name(), which
     * valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                cw.getSharedPreferences("com.ralronex.narodnamuzika.Radio192226.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(settings
                .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * commit() writes the new status before returning, so it is persisted before any broadcast
     * that the caller sends next.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                this.getSharedPreferences("com.ralronex.narodnamuzika.Radio192226.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed or was cancelled; the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(
	    		"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	    if (fileName != null) {
	        broadcastIntent.putExtra(
	        		"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
	    }
        if (playlistId != null) {
            broadcastIntent.putExtra(
    		    	"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

	public Radio192226_PlaylistManager() {
		super("Radio192226_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService queues intents for onHandleIntent on a single worker thread, so a CANCEL
     * queued there would wait behind the running job; handling it here on the main thread flags
     * the live loader and expander at once. The intent is still passed to super, so it is also
     * queued and later reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
        // A loader in the SAVING state is left alone, so stopping the service does not mark an
        // in-progress save as cancelled; a loading loader and a running expander are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads FILENAME and MAX_AGE_MILLISECS (one day when absent) and sends one
            // broadcast: ERROR when cancelled or the name is null or empty, PLAYLIST_LOADED on
            // success, or PLAYLIST_NOT_LOADED carrying the status that explains why, such as STALE
            // or NOT_FOUND.
            if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.LOAD".equals(action)) {
                Playlist p;
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    p = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file was read still ends as CANCELLED_LOADING and the loaded playlist is
                    // dropped.
                    if ((cancelled) || 
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast so a receiver
                            // calling getCurrentPlaylist sees the new one; status stays FRESH as
                            // set by loadPlaylist.
                            Radio192226_PlaylistManager.setCurrentPlaylist(p);
                            broadcastIntent.putExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else { //p == null
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else { //(fileName == null) || ("".equals(fileName))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist p = null;
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist cp = Radio192226_PlaylistManager.getCurrentPlaylist();
                if (cp != null) {
                    playlistId = cp.id;
                    int ftrid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int ttrid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int dtrid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int ttyprid = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name other
                    // than the empty string; a null name passes this check, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before the expander exists ends the request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    }
                    else if (cp != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(cp.id, cp.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(ftrid);
                                String[] titles = res.getStringArray(ttrid);
                                String[] descriptions = res.getStringArray(dtrid);
                                String[] trackTypes = res.getStringArray(ttyprid);
                                expander.basePath = cp.basePath;
                                expander.artist = cp.artist;
                                expander.genre = cp.genre;
                                expander.format = cp.format;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over the result: even if expand returned a playlist, a
                    // cancelled expander discards it.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the playlist is published before the broadcast, and only
                            // its id travels in the intent.
                            Radio192226_PlaylistManager.setCurrentPlaylist(p);
                            broadcastIntent.putExtra(
                                    "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // The save runs on the same worker thread right after the EXPANDED
                            // broadcast, moving status on to SAVING and then SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(p, fileName);
                        }
                    }
                    else { //p == null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else { //(cp == null)
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio192226_PlaylistManager.getCurrentPlaylist(), fileName);
            }
            else if ("com.ralronex.narodnamuzika.Radio192226.PlaylistManager.action.CANCEL".equals(action)) {
                //do nothing
            }
        }
	}

}
