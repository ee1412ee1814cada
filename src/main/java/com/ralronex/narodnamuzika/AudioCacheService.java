/*
 * Runs an Android service that holds the in-memory audio cache map and hands its heavy work to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services, which report back by broadcast.
 * Clients start it with action intents or bind to it and call its methods directly; the
 * CacheListener methods delegate to the map. Three inner receivers turn the helpers' broadcasts
 * into cache status changes and re-broadcast them under AudioCache actions. The map's listener
 * turns every status change into a STATUS_CHANGE broadcast and then calls the external listener.
 * The loadingFile and savingFile fields track the load or save in progress, and pendingFile chains
 * a load after a save so that switching cache files saves the old one first.
 */
package com.ralronex.narodnamuzika;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ralronex.narodnamuzika.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheListener method forwards to the current map and falls back to a neutral value when the
 * map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Replaced outright when the loader reports LOADED, and set to null in onDestroy.
     */
    private CacheListener cache;
    private final Handler handler;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file last loaded; it stays empty until the first LOADED broadcast, and
     * openFile and onDestroy save back to it.
     */
    private String loadedFile;
    /**
     * Names of the files whose load or save is in progress, empty when idle; the receivers drop
     * broadcasts for any other file name, and loadCache and saveCache ignore a repeat request for
     * the file in progress.
     */
    private String loadingFile;
    private String savingFile;
    // cache file to load once the current save has finished
    private String pendingFile;
    private boolean loading;
    private boolean saving;

    /**
     * External listener, called after the STATUS_CHANGE broadcast for each status change.
     */
    private Listener listener;

    /**
     * loadedFile and pendingFile start empty, so the first openFile call takes the direct-load
     * branch.
     */
    public AudioCacheService() {
        this.handler = new android.os.Handler();
        this.loadedFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this instance and call its public methods on it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Makes sure the listener attached below goes on a map of its own rather than on the
        // shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();

        // The loader receiver repeats this wiring, because a loaded map replaces this one and
        // arrives with no listener.
        this.cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(final String filename, final CacheItem.CacheState status) {
                broadcastStatusChange(filename, status);
                if (listener != null)
                    listener.onStatusChanged(filename, status);
            }
        });

        // Each receiver is created only when absent, and onDestroy unregisters it and sets it back
        // to null.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralronex.narodnamuzika.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralronex.narodnamuzika.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists all of its categories, so this
            // lets helper broadcasts that carry CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // Resets the save state when the receiver is registered, so a stale savingFile
                // cannot block saveCache.
                saving = false;
                savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts sent by this app.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The receivers are already unregistered, so this final save sends its result to nobody
        // here. The map still travels in the intent to AudioCacheSaver. If no file was ever
        // loaded, saveCache returns at once.
        saveCache(loadedFile);

        // The listener is detached before the map is dropped, so later changes to the map send no
        // broadcasts.
        if (this.cache != null)
            this.cache.setListener(null);

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored. START and SET_ITEM do nothing beyond starting the service.
        final String action = intent.getAction();
        if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name.
            saveCache(filename == null || filename.length() == 0 ? "com.ralronex.narodnamuzika_cache.dat" : filename);
        } else if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? "com.ralronex.narodnamuzika_cache.dat" : filename);
        } else if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ralronex.narodnamuzika.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
            // The boolean result of requestDownload is not reported to the sender of the intent.
            requestDownload(uri, overwrite, autoplay);
        } else if (action.equals("com.ralronex.narodnamuzika.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // If the process is killed, the system does not recreate the service to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public final void setListener(final Listener l) {
        this.listener = l;
    }

    @Override
    public final CacheItem getItem(final String uri) {
        // Each query answers with an empty item, false, NONE or an empty string when the map is
        // null.
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(final String uri, final int progress) {
        // Each setter does nothing when the map is null.
        if (this.cache != null)
            this.cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressAndStatus(final String uri, final int progress, final CacheState status) {
        if (this.cache != null)
            this.cache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public final void setStatus(final String uri, final CacheState status) {
        if (this.cache != null)
            this.cache.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(final String uri, final String filepath) {
        if (this.cache != null)
            this.cache.setFilePath(uri, filepath);
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (this.cache != null)
            this.cache.setDownloaded(uri, downloaded);
    }

    @Override
    public final boolean hasItem(final String uri) {
        return this.cache != null ? this.cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    public final CacheState getStatus(final String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        return this.cache != null ? this.cache.getPath(uri) : "";
    }

    @Override
    public final String getTempPath(final String uri) {
        return this.cache != null ? this.cache.getTempPath(uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    @Override
    public final String allocatePath(final String uri) {
        return this.cache != null ? this.cache.allocatePath(uri) : "";
    }

    /**
     * A generic error with an empty FILE extra, used when no message or file is known.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String uri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers have to map it back with
        // CacheState.valueOf.
        intent.putExtra("com.ralronex.narodnamuzika.extra.STATUS", status.name());
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the name of the cache file whose save or load was cancelled.
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Handles the end of a save. Every outcome ignores any file other than savingFile, reports the
     * result under an AudioCache action, clears the save state and then starts the pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");
                // Example: a save of "a.dat" is started and then saveCache("b.dat") runs; a late
                // SAVED for "a.dat" no longer matches and is dropped.
                if (filename == null || ! filename.equals(savingFile))
                    return;

                final Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);
                sendBroadcast(i);

                saving = false;
                savingFile = "";

                // Completes openFile's switch. With "a.dat" loaded, openFile("b.dat") set
                // pendingFile to "b.dat" and saved "a.dat", and this now loads "b.dat".
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }

            } else if ("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");

                if (filename == null || ! filename.equals(savingFile))
                    return;

                broadcastCancelled(filename);

                saving = false;
                savingFile = "";

                // The pending load goes ahead even after a cancelled save, so the switch of files
                // still happens.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }

            } else if ("com.ralronex.narodnamuzika.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");

                if (filename == null || ! filename.equals(savingFile))
                    return;

                broadcastError();

                saving = false;
                savingFile = "";

                // The pending load goes ahead after a failed save as well.
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }

    }

    /**
     * Hands a save of the whole map to AudioCacheSaver through a parcelable extra. A request for a
     * different file replaces savingFile, so the earlier save's broadcasts are then ignored.
     */
    private void saveCache(final String filename) {
        if (filename == null || filename.length() == 0 || this.cache == null)
            return;

        if (filename.equals(savingFile))
            return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // The cast holds because this class only ever assigns an AudioCacheMap to cache.
        intent.putExtra("com.ralronex.narodnamuzika.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        intent.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);

        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Handles the end of a load. On LOADED it adopts the map carried by the broadcast; on cancel
     * or error it keeps the current map and only reports the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");

                if (filename == null || ! filename.equals(loadingFile))
                    return;

                loadedFile = filename;
                // The loaded map replaces the current one outright; changes in the old map that
                // were not saved are lost.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.ralronex.narodnamuzika.extra.AUDIO_CACHE");

                // Clears the pending switch if it named this file, so a later save result does not
                // load it again.
                if (filename.equals(pendingFile))
                    pendingFile = "";

                cache.setListener(new Listener() {
                    @Override
                    public void onStatusChanged(final String filename, final CacheItem.CacheState status) {
                        broadcastStatusChange(filename, status);
                        if (listener != null)
                            listener.onStatusChanged(filename, status);
                    }
                });

                final Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);
                sendBroadcast(i);

                loading = false;
                loadingFile = "";
            } else if ("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");

                if (filename == null || ! filename.equals(loadingFile))
                    return;

                broadcastCancelled(filename);

                loading = false;
                loadingFile = "";
            } else if ("com.ralronex.narodnamuzika.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FILENAME");

                if (filename == null || ! filename.equals(loadingFile))
                    return;

                broadcastError();

                loading = false;
                loadingFile = "";
            }
        }

    }

    /**
     * Sends only the file name; AudioCacheLoader reads the file and returns the map in its LOADED
     * broadcast. A load is refused once the map is null, and a new file name supersedes any load
     * in progress.
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() == 0 || this.cache == null)
            return;

        if (filename.equals(loadingFile))
            return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

        intent.putExtra("com.ralronex.narodnamuzika.extra.FILENAME", filename);

        loading = true;
        loadingFile = filename;
        startService(intent);

        // A file loaded directly no longer needs to wait in pendingFile.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Switches the active cache file. With none loaded it loads directly; with another file loaded
     * it saves that one first and loads later; reopening the same file cancels any pending switch.
     * An empty name is ignored.
     */
    public final void openFile(final String filename) {
        if (filename.length() <= 0)
            return;

        if (this.loadedFile == null || this.loadedFile.length() == 0) {
            loadCache(filename);
        } else if (! filename.equals(this.loadedFile)) {
            // save the current cache first; the new one is loaded when saving is done
            pendingFile = filename;
            // If a save of loadedFile is already in progress, saveCache returns early and the
            // pending load waits for that save's broadcast.
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * A download in the DOWNLOADING or QUEUED state is cancelled, and its state change comes later
     * through the CANCELLED broadcast.
     */
    public final void cancelDownload(final String uri) {
        // The status is read from the map, so for any other state no cancel request is sent and
        // nothing is reported.
        if (cache == null || uri == null || uri.length() <= 0)
            return;

        final CacheState status = cache.getStatus(uri);

        if (status == CacheState.DOWNLOADING || status == CacheState.QUEUED) {
            // An explicit intent with the CANCEL action, addressed to the downloader by its class.
            Intent intent = new Intent("com.ralronex.narodnamuzika.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns true if the file is already present or a download was started. Returns false if
     * there is no map, the URI is empty, or storage is unavailable.
     */
    public final boolean requestDownload(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // With overwrite off, an item already marked cached whose file still exists becomes READY
        // with no download. If the file is gone, the code falls through and downloads it again.
        if (! overwrite && cache.isCached(uri)) {
            final String file = cache.getPath(uri);
            final File downloaded = new File(file);
            if (downloaded.exists()) {
                cache.setStatus(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", uri);
                intent.putExtra("com.ralronex.narodnamuzika.extra.TO_PATH", file);
                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (! CacheSettings.isStorageAvailable())
            return false;

        // Sets QUEUED before the path is assigned. The result of mkdirs is not checked. TO_PATH is
        // read back through getPath after the allocated path is stored.
        cache.setStatus(uri, CacheState.QUEUED);
        new File(cache.getCacheDirPath()).mkdirs();
        String temp = cache.allocatePath(uri);
        cache.setFilePath(uri, temp);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", uri);
        intent.putExtra("com.ralronex.narodnamuzika.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.ralronex.narodnamuzika.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.ralronex.narodnamuzika.extra.OVERWRITE", false);

        ArrayList<String> unacceptables = new ArrayList<String>();
        unacceptables.add("text/html");

        intent.putStringArrayListExtra("com.ralronex.narodnamuzika.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        startService(intent);
        return true;
    }

    /**
     * Returns true once a delete has been accepted, including when it finishes later. The outcome
     * then arrives as a DELETED or ERROR broadcast. Returns false if there is no map, the URI is
     * empty, storage is unavailable, or the item is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        if (! CacheSettings.isStorageAvailable())
            return false;

        if (! cache.isCached(uri))
            return false;

        final String path = cache.getPath(uri);
        // A cached item with no path reports success and changes nothing.
        if (path == null || path.length() <= 0)
            return true;

        final File localFile = new File(path);
        // If the file is already gone, the item is only marked as not downloaded and READY, with
        // no DELETED broadcast.
        if (localFile.exists() == false) {
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheState.READY);
        } else {
            // The item is marked as not downloaded only after the task reports success; on failure
            // the item keeps its downloaded state.
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", uri);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message comes from a string resource with the path filled in.
                        intent.putExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                        intent.putExtra("com.ralronex.narodnamuzika.extra.FILE", uri);
                        sendBroadcast(intent);
                    }
                }
            }).execute(path);
        }

        return true;
    }

    /**
     * Turns downloader broadcasts into status changes and re-broadcasts them. URIs that are empty
     * or not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_url = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
                if (from_url == null || from_url.length() <= 0 || ! cache.hasItem(from_url))
                    return;
                String to_file = intent.getStringExtra("com.ralronex.narodnamuzika.extra.TO_PATH");
                cache.setStatus(from_url, CacheItem.CacheState.DOWNLOADING);
                Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", from_url);
                i.putExtra("com.ralronex.narodnamuzika.extra.TO_PATH", to_file);
                sendBroadcast(i);
            }

            // This chain is separate from the DOWNLOADING check above, so a DOWNLOADING intent
            // falls into the else branch and matches nothing there.
            if ("com.ralronex.narodnamuzika.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_url = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
                if (from_url == null || from_url.length() <= 0 || ! cache.hasItem(from_url))
                    return;
                String to_file = intent.getStringExtra("com.ralronex.narodnamuzika.extra.TO_PATH");
                // The downloaded flag is set before the status, so a listener that reacts to the
                // DOWNLOADED status change already sees the flag.
                cache.setDownloaded(from_url, true);
                cache.setStatus(from_url, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                Intent i = new Intent();
                i.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", from_url);
                i.putExtra("com.ralronex.narodnamuzika.extra.TO_PATH", to_file);
                i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            } else {
                if ("com.ralronex.narodnamuzika.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String from_url = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
                    if (from_url == null || from_url.length() <= 0 || ! cache.hasItem(from_url))
                        return;
                    // Only the status changes here; the STATUS_CHANGE broadcast is the one notice
                    // of a cancelled download.
                    cache.setStatus(from_url, CacheItem.CacheState.CANCELLED);
                } else if ("com.ralronex.narodnamuzika.FileDownloader.broadcast.ERROR".equals(action)) {
                    final String from_url = intent.getStringExtra("com.ralronex.narodnamuzika.extra.FROM_URI");
                    if (from_url == null || from_url.length() <= 0 || ! cache.hasItem(from_url))
                        return;
                    cache.setStatus(from_url, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the URI when present; otherwise a
                    // generic error is sent with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.ralronex.narodnamuzika.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE", errorMessage);
                        i.putExtra("com.ralronex.narodnamuzika.extra.FILE", from_url);
                        sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }

}
