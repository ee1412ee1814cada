/*
 * Shows a radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloaded copies and a
 * Radio192194_PlaylistManager service that loads, expands and saves the playlist. onCreate either
 * builds the playlist straight from resource arrays or asks the manager for it, and onStart binds
 * the player and registers three broadcast receivers that onStop unregisters again. The fields
 * playlist, audioService and audioCacheService are shared by the connection callbacks, the
 * receivers, the menus and the background tasks. The manager gets and returns playlists through
 * its static current playlist, which is set before each start intent and read back when its
 * broadcast arrives. Ringtone actions and track info each span several callbacks and carry their
 * state in fields between them.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The app's activity, it lists audio files in
 * a RecyclerView and connects to the AudioService.
 */
public class Radio192194 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * The adapter is always a PlaylistAdapter created in refreshPlaylistView, and several methods
     * cast getAdapter() to that type, so setting any other adapter breaks them.
     */
    protected RecyclerView playlistView;
    /**
     * Its first fully visible position is saved under "listIndex" by savePlaybackState and
     * scrolled back to by refreshPlaylistView.
     */
    protected LinearLayoutManager playlistLayoutManager;

    // Reference to the service
    private AudioService audioService;
    // Reference to cache service
    private AudioCacheService audioCacheService;

    // AudioService connection interface
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference; the code below checks for null before using the service further.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set before any playback call so that playTrackAt, if reached through
            // playFirstTrackOnConnect below, starts the track without requesting a second bind.
            serviceBound = true;
            // Only changes anything when the service is already playing this activity's playlist,
            // so after a fresh start with another playlist in the service the controls stay as
            // they are.
            updatePlaybackUi();
            // onStop stops the blink timer, so when the activity comes back while the service is
            // paused on this playlist, the paused-time blinking has to be restarted here.
            if ( (audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                // blinkTimer is assigned at construction, so this guard only matters if the field
                // is ever cleared.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists: a non-empty service playlist that matches ours is
            // adopted, so index and state are shared, while an empty or absent one is replaced
            // with ours; a non-matching non-empty one is left alone.
            if ( (playlist != null) && (audioService != null) ) {
                // Read once so the emptiness test and the matches test below look at the same
                // object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
                    // A non-empty service playlist that does not match this one falls through with
                    // no change, so the service goes on playing the other list.
                    if (playlist.matches(servicePlaylist)) {
                        // Swapping in the service's own object means later setCurrentIndex calls
                        // in this activity move the index the service plays from.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // refresh list view
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        // The adapter is null until refreshPlaylistView first runs, which can come
                        // after the service connects.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // give service orders from the playlist loaded at startup
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Cleared right after one use so that later reconnects, such as after onStop and
                // onStart, do not restart the first track.
                if (playFirstTrackOnConnect) {
                    playTrackAt(0);
                    playFirstTrackOnConnect = false;
                }
            }
        }

        // Called when the connection is lost.
        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null, so the null checks elsewhere still see the old reference.
            serviceBound = false;
        }
    };

    // AudioCacheService connection interface
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets audioCacheService, which the sync task and the download and delete menu actions
        // use; while it is null those actions fall back to starting AudioCacheService with an
        // intent.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder unwrapping as the audio connection: the service comes from
            // ServiceBinder.serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache file name is fixed per activity, so each activity's cache state is kept in
            // its own file.
            cacheServiceBound = true;

            // set the cache filename
            audioCacheService.openFile("Radio192194_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioCacheService itself is not cleared here, so code testing it for null still sees
            // the old instance.
            cacheServiceBound = false;

            cacheStatusUpdater = null;
        }
    };

    // Task to syncronize cache status with other stored data
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        // the activity using the task
        Radio192194 activity;

        // anything that takes long to execute should be run here
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever a cache entry is changed below; onPostExecute redraws the whole list
            // only when this is true.
            boolean stateChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task returns false.
            if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
                // With clearNonExisting false every "downloaded" mark is reset; with it true a
                // mark is kept only if the cached file exists on disk. For example, caching
                // enabled and file present keeps it, caching disabled resets it even if the file
                // is present.
                boolean clearNonExisting = CacheSettings.isCacheEnabled(),
                        autoDownload = CacheSettings.isAutoDownloadEnabled();
                String uri;
                AudioItem item, playingItem = null;
                // With a service, playing states are reconciled as well; without one, only the
                // downloaded marks are checked in the second loop.
                if (activity.audioService != null) {
                    // get playing file details from the service
                    boolean playingCurrentPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    if (playingCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // A placeholder from AudioItem.empty() is compared in isSameAs below
                        // instead of null.
                        playingItem = AudioItem.empty();
                    }
                    // The size is read once; cancel(true) from onStop is seen through isCancelled
                    // between items, so a cancelled run stops before the next item.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // task has been cancelled
                            break;
                        }
                        // getItem can return null; such entries are skipped.
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            // Marks the item the service is playing so its cache state can follow
                            // the player state below.
                            boolean isPlaying = item.isSameAs(playingItem);
                            // Only items the cache already knows about are checked for their
                            // download and playback marks.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                // isAudioCached reads the disk on this background thread, which is
                                // why the check is here and not in onPostExecute.
                                if (cacheItem.downloaded) {
                                    // marked as fully loaded
                                    if (!(clearNonExisting && activity.isAudioCached(uri))) {
                                        // file's not available, reset item values
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        stateChanged = true;
                                    }
                                }
                                // A QUEUED item is downloaded automatically only when auto
                                // download is on and the item is a downloadable file, not a
                                // stream; the arguments match the "download only" menu action.
                                if (autoDownload && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                    // not downloaded and not already downloading
                                    if (item.isDownloadable() && (!item.kind.isStream())) {
                                        // download file to cache
                                        activity.audioCacheService.requestDownload(item.uri,
                                                false, false);
                                    }
                                }
                                else if ( (cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                        (cacheItem.state == CacheItem.CacheState.STREAMING) ) {
                                    // A PLAYING or STREAMING mark left over from an earlier play
                                    // is reset to STOPPED for every item except the one the
                                    // service is on.
                                    if (!playingCurrentPlaylist || (!isPlaying)) {
                                        // not playing anymore
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // if service is playing the file, update cache status too
                            if (playingCurrentPlaylist && isPlaying) {
                                // The current item's mark follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, otherwise
                                // unchanged. These set stateChanged even if the mark was already
                                // right, so the list is redrawn on every run while playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        stateChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        stateChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    // paused
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // service not available, check caching status only
                    final int count = activity.playlist.size();
                    // Same downloaded-mark reconciliation as in the first loop, without any
                    // play-state updates.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            // task has been cancelled
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                        uri);
                                if (cacheItem.downloaded) {
                                    // marked as fully loaded
                                    if (!(clearNonExisting && activity.isAudioCached(uri))) {
                                        // file's not available, reset item values
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // no playlist or cache service, nothing to check
            }
            // The boxed result goes to onPostExecute as updateListItems.
            return new Boolean(stateChanged);
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled run
         * never refreshes the list.
         */
        @Override
        protected final void onCancelled() {
        }

        // executes in the UI thread
        @Override
        protected final void onPostExecute(Boolean updateListItems) {
            // check if task was cancelled
            if ( (!isCancelled()) && updateListItems && (activity.playlistView != null) ) {
                // The test above checks isCancelled again because cancel can land after
                // doInBackground returns; notifyDataSetChanged then redraws every row, as cache
                // marks can change on many items at once.
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Sync task handle to be able to cancel a running task
    private CacheSyncTask cacheSyncTask;

    // TrackInfo dialog view
    private View trackInfoView;
    // Scroll position in description TextView
    int trackInfoScrollY;
    // TrackInfo values
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
           trackInfoDescription;
    // AudioItem waiting for show TrackInfo dialog
    AudioItem pendingTrackInfoItem;
    // TrackInfo task executing in another thread
    TrackInfoTask trackInfoTask;
    // The URL of the last playlist item info failed to load
    // so we don't retry it needlessly
    volatile String lastBadHtml;

    // refresh action item
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh progress should show but the menu item is not ready yet;
     * onCreateOptionsMenu checks it and calls showRefreshAction then. It is saved and restored
     * across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean refreshNeeded;
    // the playlist can be expanded by the playlist manager service
    private boolean playlistExpandable;
    // play first track when the service connects
    private boolean playFirstTrackOnConnect;

    /**
     * Looked up lazily in resetSeekBar and cleared in onStop; while null, progressUpdater and the
     * position broadcast update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found and cached on first use; onCreate attaches this activity as their click listener.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, currentTimeView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheStatusUpdater;

    // blinks the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips blinkVisible, so the current time text is shown on one tick and hidden
        // on the next; stopBlinking makes it visible again afterwards.
        @Override
        public final void run() {
            // Nothing happens before the time view has been found, and blinkVisible is not toggled
            // in that case.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // show TrackInfo dialog
    boolean showingTrackInfo;

    // our fixed playlist, user can't change it (yet)
    private Playlist playlist;
    // default title resource (used in sharing previous track)
    int defaultTitleRes = -1;
    // context menu pending permission;
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and this track index survive the
     * asynchronous permission prompts; -1 in either means no request is waiting.
     */
    private int pendingPermissionTrack = -1;

    // player type
    private PlayerMode playerMode = PlayerMode.STREAM;
    // Copy of status text in status view for later restoration
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Toast provides feedback in the UI
    private Toast toast = null;
    // text color of the music controls
    private int normalTextColor = 0xDFFFFFFF;
    // text color on toolbar
    private int toolbarTextColor = 0xDFFFFFFF;
    // toolbar color
    private int toolbarColor;
    // true when the service is bound to the activity
    private boolean serviceBound = false;
    // true when serviceBinding is in progress
    private boolean serviceBindRequested = false;
    // true when cacheService is bound to the activity
    private boolean cacheServiceBound;
    // true when activity is in configuration change/retain state
    private boolean retainingConfig;

    // what are the user options on this activity
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both which context menu entries appear and whether the matching selection
     * does anything; with the values set here the menu offers track info and share.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    // display rotation read at creation
    private int displayRotation = -1;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialogs and onPrepareDialog fills or
     * starts them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    // wait dialog while getting track info
    static final int WAITING_DIALOG_ID = 3;

    private static boolean isFirstRun = true;

    // utility class for parent check version
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity on the main thread, so the runnables posted from task callbacks
     * touch views and dialogs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // whether to make blinking icon visible or not
    private boolean blinkVisible = false;

    // Get playback order from prefs if playlist is absent.
    // If playlist exists, return its shuffle mode.
    // @return the shuffle mode
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Falls back in order: this activity's playlist mode, then the service's mode, then
        // SEQUENTIAL; shuffleMode is always null at the test below, so that test always passes.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the playlist manager to expand the playlist from the embedded resources
     * and save it to the default playlist file.
     */
    private void expandPlaylist() {
        // The expanded playlist is built here and handed to the manager through its static current
        // playlist; the manager answers with a PLAYLIST_EXPANDED broadcast, and
        // PlaylistManagerReceiver reads the result back from the same static field.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192194_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same path string is used in onCreate's non-expandable branch.
        playlistExpander.path = "Radio192194/radio_playlist_687175_236164_192194";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Called while the old playlist is still in place, so the current shuffle mode carries
        // over to the new one.
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = this.getClass().getName();
        // Must be set before startService so the manager finds this playlist when it handles the
        // EXPAND intent.
        Radio192194_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The manager gets resource ids rather than the arrays themselves, for track files,
        // titles, descriptions and types.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192194_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192194_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192194_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192194_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192194_playlist.json");
        // Asks the manager to save the expanded result to the same JSON file that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    // Plays the track at the given position through AudioService,
    // binding to the service if it isn't bound yet.
    private void playTrackAt(int position)   {
        if (playlist != null) {
            // The index is moved first so the playlist handed to the service below already points
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioItem playingItem = null;
        // The item is looked up through the adapter; with no adapter or a null item nothing is
        // sent to the service and only the index change remains.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        playingItem = adapter != null ? adapter.getItem(position) : null;
        // Without a connected service nothing is played.
        if ( (playingItem != null) && (audioService != null) ) {
            // Service is active
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The track index also goes in the intent, so the service starts that exact track
            // whatever index its playlist holds.
            Intent playerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playerIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // updatePlaybackUi only writes the now-playing title while trackTitleView is null, so
            // clearing it here makes the next update show the new track's title.
            trackTitleView = null;
            // If the play was requested before the connection finished, a bind is started here;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Updates the now playing text
    private void setTrackTitleText(String text) {
        // statusText is kept even when the view is missing, so it can be saved in the state bundle
        // and compared with the no-track text by the receivers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Tells whether the service is playing this activity's playlist
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing; most controls use this test to choose between sending
        // a command to the service and acting on the local playlist only.
        return ( (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) );
    }

    // Checks whether the cached copy of the given track exists
    private boolean isAudioCached(String uri) {
        // Null or empty URIs short-circuit to false before the file check, which touches the disk,
        // so callers run it off the UI thread.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    // Applies latest saved or expanded playlist to the service.
    // The current track is searched in the new playlist.
    private static void applyLoadedPlaylist(Radio192194 activity,
            Playlist newPlaylist) {
        // Needs both a service and a new playlist; the new playlist always ends up in the service
        // unless the early return below fires.
        if ( (activity.audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds this activity's own playlist object, the index
                // search is skipped and only the playback state is carried over.
                if (!servicePlaylist.isSameObject(activity.playlist)) {
                    // A service playlist that is neither this object nor a reload of the new list
                    // belongs to another source and is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // new playlist is not a reload of the one the service plays
                        return;
                    }
                    // Find current track in new list.
                    int newSelectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it is valid and still points at the track
                    // being played; otherwise the new list is searched. For example, index 4
                    // holding the current track keeps 4, while a track now at 2 in the new list
                    // gives 2.
                    if ( (newSelectedIndex == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(newSelectedIndex),
                                    activity.audioService.getCurrentItem()) ) {
                        AudioItem selectedItem = activity.audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // An exact item match is tried first, then the first item with the
                            // same URI, so a track whose title or details changed is still found.
                            newSelectedIndex = newPlaylist.indexOf(selectedItem);
                            if (newSelectedIndex == -1) {
                                // find the first item with the same file name
                                newSelectedIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            newSelectedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newSelectedIndex)) {
                        newPlaylist.setCurrentIndex(newSelectedIndex);
                    }
                }
                // The state is copied so the list shows the same playing or paused state after the
                // swap.
                newPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * The mode is written to both the local and the service playlists, since they can be separate
     * objects, and then stored by name under PLAYLIST_MODE; commit writes synchronously.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        // set new ordered version of the current playlist
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        // save shuffle mode to preference
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the shuffle indicator click shows a toast.
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    // Sets repeat mode of our player from menu
    // @param newMode RepeatMode to set
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode; the local playlist field is
        // then set as well.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // save repeat mode to preference
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    // Saves the list position and the playlist state to the preferences.
    private void savePlaybackState() {
        // Uses getPreferences, the activity's own preferences file, not the named file used for
        // shuffle and repeat modes.
        if (playlistLayoutManager != null) {
            // save position of the first fully visible item
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 (the same value as ListView.INVALID_POSITION) when no
            // row is fully visible, for example in an empty list, so 0 is stored instead.
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            // update our preference
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        // The playback state is stored by enum name and the current index can be
                        // -1 when no track is selected.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Updates the play and pause buttons' visibility.
    // @param showPause true to show the pause button if this playlist is playing
    private void updatePlayPauseButtons(boolean showPause) {
        // A pause request is ignored unless the service plays this playlist, so while another
        // playlist plays this screen always shows the play button.
        showPause = showPause && isPlayingCurrentPlaylist();
        // handle play button visibility
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play and pause are set to opposite visibilities so exactly one of them shows when both
        // exist.
        if (playButton != null) {
            // show play button if pause is invisible
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // handle pause button visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // show pause button if playing
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Asks the user to grant the write settings permission in the system settings.
    // The result arrives in onActivityResult.
    private void requestWriteSettingsPermission(int type, int track) {
        // The pending type and track are kept so onActivityResult can continue once the user
        // returns from the system settings screen.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets the user allow this package to
                                // modify system settings; request code 50 is matched in
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, // onClickListener
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button is treated like declining.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }); // OnCancelListener
    }

    /**
     * Second step of setting a sound: the write-settings permission is already granted and storage
     * write permission is checked here; the pending values let the permission callback finish the
     * job.
     */
    private void ensureStoragePermissionThenSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the storage permission the type (1 to 3) is used as the request code, so
        // onRequestPermissionsResult can tell from the code alone which sound to set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to the storage
                showPermissionDialog(getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // At click time pendingPermissionType still holds the
                                        // type, so this request code equals the type as in the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(Radio192194.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, // onClickListener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }); // OnCancelListener
            }
            else {
                // No explanation needed, we can request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission has already been granted,
            // let's immediately set the ringtone, notification etc. sound
            switch (type) {
                // 1, 2 and 3 map to ringtone, notification sound and alarm sound, the same mapping
                // the context menu group ids use.
                case 1:
                    setAsAudioType(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsAudioType(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsAudioType(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the immediate set so a later permission callback does not set the
            // sound a second time.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // This method gets the user's response on the permission dialog
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by ensureStoragePermissionThenSet; the
        // track comes from the pending field set before the request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Any other request code goes to the superclass.
            default: {
                // Handle other permission results
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is dropped whatever the outcome, including denial and request codes
        // handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Updates the seekbar and the current time text with the service's position
    // every second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second while it plays; after a tick finds playback
        // stopped it does not repost, and updatePlaybackUi or onStop remove any pending tick.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no current position, and the text shows "0:00" in
                    // that case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // show reset seekbar if there's no current position
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the same view the update used; onStop removes
                    // callbacks from both views because either may hold it.
                    if (audioService.isPlaying()) {
                        // Keep updating
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // show current time in text view
                    int position = audioService.getPosition();
                    // Without a seek bar only the time text is updated, using the same -1
                    // handling.
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Updates the current time text
    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; the blink timer and progressUpdater both rely on this field
        // once it is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Starts blinking the current time text
    private void startBlinking() {
        // Restarting a running timer is left to BlinkTimer.start.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stops blinking and shows the current time text
    private void stopBlinking() {
        // Visibility is restored because the blink may have stopped while the text was hidden.
        if ( (blinkTimer != null) && (currentTimeView != null) ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Resets the seekbar and the current time text
    private void resetSeekBar() {
        // Used when playback stops so the bar and the time text go back to the start together.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * -1 asks for the text color of the theme's toolbar_theme, any other value is used as given;
     * an opaque white argument (0xFFFFFFFF equals -1 as an int) therefore also takes the theme
     * path.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // handle toolbar text color scheme setting
            int themeId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            // A themeId of 0 means the attribute was not resolved, and normalTextColor keeps its
            // previous value.
            if (themeId != 0) {
                normalTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            normalTextColor = textColor;
        }
        toolbarTextColor = normalTextColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The accent color is derived from the themed context, with normalTextColor as its
            // fallback.
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    normalTextColor);
        }

        TextView timerView;
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon shape in the given color while keeping its transparency, so
            // the control icons match the text color.
            imageView.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }
        timerView = (TextView)findViewById(R.id.track_title);
        if (timerView != null) {
            timerView.setTextColor(normalTextColor);
        }
        timerView = (TextView)findViewById(R.id.time_current);
        if (timerView != null) {
            timerView.setTextColor(normalTextColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the entry as device ringtone or notification sound
    // @param ringtoneFileIndex Index of ringtone set in playlist
    // @param ringtoneType Type of ringtone to set
    private void setAsAudioType(final int ringtoneFileIndex, final int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid index, not a stream,
        // and for ringtones a phone; each failure shows its own toast, and only full success
        // starts SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // storage is available
            if (playlist != null) {
                // isValidIndex is checked first so an index from a stale menu or a -1 pending
                // value gives the error toast instead of a lookup.
                AudioItem item = playlist.isValidIndex(ringtoneFileIndex) ?
                        playlist.getItem(ringtoneFileIndex) : null;
                if (item != null) {
                    if (!item.kind.isStream()) {
                        // isCellularNetwork also returns true when no TelephonyManager is
                        // available, so only devices that report no phone type are refused.
                        if (!isCellularNetwork() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // no phone on this device, can't set ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, the playlist folder and the RingtoneManager type all
                            // travel in the intent; the service reports back through the
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        // if stream
                        Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Clicklistener for the player buttons and the shuffle and repeat indicators.
    @Override
    public void onClick(View v) {
        // Play, pause and stop work only through a connected service; previous and next fall back
        // to moving the local playlist when the service is not playing it.
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so Play always
                    // switches the service to this list even if it was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 without a playlist.
                    playerIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playerIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (v.getId() == R.id.prev) {
                // in playlist mode, call our player's method
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.next) {
                // in playlist mode, call our player's method
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user, unlike an
                        // automatic advance at the end of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter(); if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (v.getId() == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, so the
                // indicator toggles between the two.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (v.getId() == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF; each click then moves one step
                // in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentLoopMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentLoopMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int filePosition) {
        // Negative positions, such as a row that is not a track, are ignored.
        if (filePosition >= 0) {
            // audio file
            playTrackAt(filePosition);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio192194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One Toast is kept and reused, so quick successive messages replace each other instead of
     * queueing.
     */
    private void showToast(String text) {
        if ( (text != null) && (text.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Refresh playlist view
    private void refreshPlaylistView() {
        // The first call creates the adapter; later calls only swap the playlist into it so the
        // RecyclerView keeps its adapter instance.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null)    {
                playlistView.setAdapter(
                        new PlaylistAdapter(this, this,
                                this, playlist,
                                R.layout.audio_list_row_radio192194));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Restores the scroll position stored by savePlaybackState, defaulting to the top.
                int listIndex = settings.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }
            // Needs both the playlist and the service, so the request waits for whichever arrives
            // second; onServiceConnected checks the same flag.
            if (playFirstTrackOnConnect && (playlist != null) && (audioService != null) ) {
                boolean isServicePlaylistCurrent = playlist.matches(audioService.getPlaylist());
                // The first track is started only when the service is stopped, or paused on a
                // different playlist; a service already playing is left alone.
                if (audioService.isStopped()
                        || ( audioService.isPaused() && !isServicePlaylistCurrent ) ) {
                    playTrackAt(0);
                }
                playFirstTrackOnConnect = false;
            }
        }
    }

    // Returns the string representation of a ringtone type used in ringtone context menu items
    private String getRingtoneTypeName(int ringtoneType) {
        // Gives the localized name shown in the "unable to set" toasts.
        String ringtoneTypeText;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeText = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are expected; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeText;
    }

    // Tells whether the device has a phone
    private boolean isCellularNetwork() {
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE
        // disables ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Tells whether the app may change the system settings
    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so the check always
        // passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Menu entries are added with the action as group id and the track position as item id, so the
     * position is read from getItemId and the action from getGroupId.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // get index
        int selectedTrack = item.getItemId();
        if (selectedTrack != -1) {
            switch(item.getGroupId()) {
                // For the three sound types the write-settings permission is asked for first and
                // the storage permission after it; the case counts as handled even when the option
                // is disabled.
                case 1:
                    // use as ringtone
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, selectedTrack);
                        }
                        else {
                            ensureStoragePermissionThenSet(1, selectedTrack);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // use as notification sound
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, selectedTrack);
                        }
                        else {
                            ensureStoragePermissionThenSet(2, selectedTrack);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    // use as alarm sound
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, selectedTrack);
                        }
                        else {
                            ensureStoragePermissionThenSet(3, selectedTrack);
                        }
                    }
                    handled = true;
                    break;

                // Shares the long-pressed track's text, not the track the service is playing.
                case 4:
                    // Share will act on the selected track, not the playing track
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selectedTrack);
                            if (selectedItem != null) {
                                String status = buildNowPlayingText(selectedItem);
                                if (status.length() == 0) {
                                    // no meta data, send the default title
                                    status = getString(R.string.listening_to,
                                            StationInfo.getName(
                                                    this, defaultTitleRes));
                                }
                                // A plain text send intent lets the user pick any app that accepts
                                // text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else {
                                // no selected item
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            // no playlist
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Only records the item and shows the waiting dialog; onPrepareDialog for
                // WAITING_DIALOG_ID starts the actual info fetch.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(WAITING_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;

                // Downloads the track into the cache and asks for playback afterwards (third
                // argument true); with no bound cache service the same request goes to
                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if ( (audioItem != null) && audioItem.isDownloadable() && (!audioItem.kind.isStream()) ) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        audioItem.uri,
                                        false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as download and play but with autoplay false in both paths.
                case 12:
                    // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if ( (audioItem != null) && audioItem.isDownloadable() && (!audioItem.kind.isStream()) ) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        audioItem.uri,
                                        false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback for this
                // action.
                case 13:
                    // abort download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both group ids start the selected track through playTrackAt.
                case 14:
                case 15:
                    // Play audio file
                    playTrackAt(selectedTrack);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pauses only when the service plays this playlist and the selected track is its
                // current one; a pause on any other row does nothing.
                case 16:
                    // pause if playing
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(selectedTrack)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // Same guard as pause: only the track the service is on can be stopped from its
                // row.
                case 17:
                    // stop if playing
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(selectedTrack)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // For the current track the player is reset and its cache progress set to 0; for
                // any other track only the cache progress is reset. The list is redrawn only when
                // something changed.
                case 18:
                    // release the player if it plays the track and reset the cache progress
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(selectedTrack)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(selectedTrack), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(selectedTrack), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19:
                    // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    // Builds the "listening to" text of a track from its title, its details and,
    // for remote tracks, its URL. Without a title the URL is used.
    private String buildNowPlayingText(AudioItem item) {
        // For example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)",
        // with " " and the URI added when showsUri is true; no title gives the URI alone, and
        // neither gives an empty string. The result is always wrapped in the listening_to text.
        String nowPlayingText = "";
        if ( (item != null) && (item.title != null) && (item.title.length() > 0) ) {
            // track title available
            String artist = item.artist,
                    album = item.album,
                    year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0),
                    hasAlbum = (album != null && album.length() > 0),
                    hasYear = (year != null && year.length() > 0);
            nowPlayingText = item.title;

            // The parentheses are added only when at least one detail exists, and the details are
            // joined with ", " in the order artist, album, year.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (item.showsUri()) {
                // This text always has the title at this point, so the URI is always separated by
                // a space.
                if (nowPlayingText.length() > 0) {
                    nowPlayingText +=  " ";
                }
                // send URL as well
                nowPlayingText += item.uri;
            }
        }
        else if ( (item != null) && (item.uri != null) && (item.uri.length() > 0) ) {
            // no track title, use track URL
            nowPlayingText = item.uri;
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    // creates the context menu of a playlist item
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
        // Entries are added with the action as group id and the position as item id, which is what
        // onContextItemSelected reads; an invalid position gives an empty menu.
        if ( (playlist != null) && playlist.isValidIndex(itemPosition) ) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                // Track info is offered only when an item exists to show it for.
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the test in setAsAudioType.
            if (ringtoneAllowed && isCellularNetwork()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expands the refresh item's action view while the manager works; if the menu is not created
     * yet, refreshInProgress makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // the menu item doesn't exist yet, show it when the menu is created
            refreshInProgress = true;
        }
    }

    // Hide refresh action icon
    private void hideRefreshAction() {
        // refreshInProgress is cleared even without a menu item so a later menu creation does not
        // show stale progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // Update track title, time and buttons with values from the service
    private void updatePlaybackUi() {
        // Refreshes the controls only while the service plays this playlist, so another playlist's
        // state never shows here.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view reference is null, which happens
                // after onStop or playTrackAt clear it; a title already set from broadcasts is not
                // replaced.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single update chain, since this method
                        // runs on connect, on start and on each Playing broadcast.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                // With no track loaded the time text goes back to "0:00".
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get menu inflater
        MenuInflater inflater = getMenuInflater();
        // The shared superclass call at the end gets this inflater so it can add its own items.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove if user doesn't want it as action button
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item only when a refresh is possible; otherwise the
        // item is removed so nothing has to update it.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            // remove menu item so we don't have to update its status
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Cases that set handled to false also reach the superclass, which can update its own
        // items such as the mode checkmarks.
        boolean handled = true;
        switch (menuItem.getItemId())    {
            case R.id.share:
                String status = "";
                // While a track is loaded the service's now-playing text is shared, unless it is
                // the no-track text, with the URI added for items that show it.
                if ( (audioService != null) && (audioService.hasTrack()) ) {
                    String title = audioService.getNowPlayingText();
                    if ( (title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))) ) {
                        status = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ( (item != null) && item.showsUri() ) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        // send URL as well
                        status += item.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    // not playing, share the current track of the playlist
                    AudioItem item = playlist.getCurrentItem();
                    status = buildNowPlayingText(item);
                }

                // When neither source gives any text, the station name from defaultTitleRes is
                // shared.
                if (status.length() == 0) {
                    // no metadata
                    status = getString(R.string.listening_to,
                            StationInfo.getName(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                // The mode is stored here and handled stays false so the superclass also sees the
                // selection.
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are only set when there is a playlist; without one the selection
                // goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // (re)load playlist
                savePlaybackState();
                // expandPlaylist calls showRefreshAction
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // This menu entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save showing track info dialog settings
        if (pendingTrackInfoItem != null) {
            // A track info fetch in progress is saved as its item, so onCreate knows to restore
            // the dialog state after recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live dialog only while it is showing;
        // otherwise the last stored offset is kept in the field.
        if (showingTrackInfo) {
            // save description scroll offset
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save progress indicator on refresh action item
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case  TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener dialogOnClick = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, dialogOnClick
                ).setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case WAITING_DIALOG_ID:
                // Indeterminate because the fetch gives no progress; cancelling it cancels the
                // task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the running task and clearing the pending item keeps a late
                        // result from opening the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(WAITING_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the view is refilled from the trackInfo
        // fields each time.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null) ) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistViewLine = null,
                        artistViewHeading = null;
                artistViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistViewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field (artist, album, year, status text, description) shows its heading,
                // line and text together or hides all three with GONE so no empty section remains.
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistViewLine != null) {
                        artistViewLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // if there's no artist info, hide related fields, not just text
                    if (artistViewHeading != null) {
                        artistViewHeading.setVisibility(View.GONE);
                    }
                    if (artistViewLine != null) {
                        artistViewLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumViewLine = null,
                        albumViewHeading = null;
                albumViewHeading = trackInfoView.findViewById(R.id.album_heading);
                albumViewLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumViewLine != null) {
                        albumViewLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // if there's no album info, hide related fields, not just text
                    if (albumViewHeading != null) {
                        albumViewHeading.setVisibility(View.GONE);
                    }
                    if (albumViewLine != null) {
                        albumViewLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearViewLine = null,
                        yearViewHeading = null;
                yearViewHeading = trackInfoView.findViewById(R.id.year_heading);
                yearViewLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearOrLengthView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearViewLine != null) {
                        yearViewLine.setVisibility(View.VISIBLE);
                    }
                    if (yearOrLengthView != null) {
                        yearOrLengthView.setText(trackInfoYear);
                        yearOrLengthView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // if there's no year info, hide related fields, not just text
                    if (yearViewHeading != null) {
                        yearViewHeading.setVisibility(View.GONE);
                    }
                    if (yearViewLine != null) {
                        yearViewLine.setVisibility(View.GONE);
                    }
                    if (yearOrLengthView != null) {
                        yearOrLengthView.setVisibility(View.GONE);
                    }
                }
                View shoutcastViewLine = null,
                        shoutcastViewHeading = null;
                shoutcastViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastViewLine != null) {
                        shoutcastViewLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // if there's no shoutcast info, hide related fields, not just text
                    if (shoutcastViewHeading != null) {
                        shoutcastViewHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastViewLine != null) {
                        shoutcastViewLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionViewLine = null,
                        descriptionViewHeading = null;
                descriptionViewHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionViewLine != null) {
                        descriptionViewLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio192194.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionViewHeading != null) {
                        descriptionViewHeading.setVisibility(View.GONE);
                    }
                    if (descriptionViewLine != null) {
                        descriptionViewLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == WAITING_DIALOG_ID) {
            // Held in a final local because the callbacks below use it after pendingTrackInfoItem
            // may have changed.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream whose URI failed before with an HTTP or no-status error skips the
                    // network and shows only the item's own data.
                    if (isNewHtml(item.uri)) {
                        // get live stream info
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfoDialog(item, result);
                            }

                            // Codes -3 and -1 keep the failing page in lastBadHtml, and the
                            // waiting dialog closes with a toast (the pieces Radio192194$15 and
                            // $18).
                            @Override
                            public void onError(String html, int errorCode) {
                                // Only ERROR_HTTP and ERROR_NO_STATUS record the URI as bad, so
                                // other errors are retried on the next request.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                }
                                // Posted so the dialog and toast work runs on the UI thread
                                // wherever onError is called.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAITING_DIALOG_ID);
                                        Toast.makeText(Radio192194.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // the live stream info failed before, show the item's data
                        showTrackInfoDialog(item, TrackResult.empty());
                    }
                }
                else {
                    // get file info
                    pendingTrackInfoItem = item;
                    // Shared by the asset and remote tasks; fills the dialog fields from the tags
                    // and opens the info dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // The file's tags fill artist, album and year (the piece
                            // Radio192194$16); without tags they stay empty.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(WAITING_DIALOG_ID);
                            trackInfoTitle = item.title;
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            }
                            else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // Files have no stream status, so that section is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; any other URI is
                    // fetched by RemoteInfoTask.
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // convert track file name to asset file descriptor
                            String uri = item.uri;
                            // A missing or empty playlist folder leaves the name as is; otherwise
                            // it is prefixed, so folder "music" and "a.mp3" give "music/a.mp3".
                            if ( (playlist == null) || (playlist.folder == null) ||
                                    ("".equals(playlist.folder)) ) {
                                // leave file as is
                            }
                            else {
                                uri = playlist.folder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened this way,
                            // which the catch below handles.
                            AssetFileDescriptor fd = this.getAssets().openFd(uri);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On failure the dialog still opens, with only the item's own data.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, TrackResult.empty());
                                    }
                                });
                            }
                        } // catch
                    }
                    else {
                        // Remote files are read from their URI by RemoteInfoTask, which reports
                        // through the same listener.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch; the removal is posted so it runs
                // after the dialog being prepared has been shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAITING_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the stream task's result, the failed-stream path and the asset failure; all
     * dialog work is posted to the UI thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult tagToShow) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAITING_DIALOG_ID);
                    // TrackResult.empty() is compared by identity and means no metadata.
                    if ( (tagToShow != null) && (tagToShow != TrackResult.empty()) ) {
                        // show online metadata of the stream
                        String lineFeed = System.getProperty("line.separator");
                        if (tagToShow.getSongTitle().length() > 0) {
                            // The stream's song title goes below the station title after a blank
                            // line, for example "Radio X", an empty line and "Artist - Song".
                            trackInfoTitle = item.title + lineFeed + lineFeed + tagToShow.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block: online or offline from status, then current and
                        // unique listeners, peak, max and bitrate, one per line.
                        trackInfoShoutcast = (tagToShow.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)
                        ) + lineFeed +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(tagToShow.currentListeners),
                                        Integer.valueOf(tagToShow.uniqueListeners)) + lineFeed +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(tagToShow.peakListeners)) + lineFeed +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(tagToShow.maxListeners)) + lineFeed +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(tagToShow.bitrate));
                    }
                    else {
                        // show the item's own data only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // show data in the dialog
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Checks if a new HTML address is available, i.e. different from the last bad HTML address
    private boolean isNewHtml(String html) {
        // Null gives false; any other URI is new unless it equals lastBadHtml. While lastBadHtml
        // is null every non-null URI counts as new.
        boolean isNewAddress = false;
        if ( (html != null) && (!html.equals(lastBadHtml)) ) {
            isNewAddress = true;
        }
        return isNewAddress;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveNegativeClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveNegativeClickListener)
                .setNegativeButton(android.R.string.cancel, positiveNegativeClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists use the manager, so for the others nothing is reloaded on
        // restart.
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers another expansion, SAVED loads the saved file if it is at most a
            // day old, and any other status does nothing.
            PlaylistStatus status = Radio192194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if it's not older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand it instead.
     */
    private void loadPlaylist(long maxAgeMiliseconds) {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.LOAD", null,
                this,
                Radio192194_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192194_playlist.json");
        // The age limit is passed straight to the manager; onRestart and onCreate use one day.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMiliseconds);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the views looked up below exist only after this
        // call.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192194_activity_title);
        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID makes the inflated controls keep their own layout ids, so the play, pause and
            // stop lookups below find them.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If nothing is inflated the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The view is used without a null check, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip layout passes when rows change but the list size does
        // not.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        if (defaultTitleRes == -1) {
            // Stays as looked up for the life of this instance; the share fallbacks use it to name
            // the station.
            defaultTitleRes = StationInfo.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the dialog flag and the last failed stream URI before the playlist logic,
            // which reads showingTrackInfo.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when either a fetch was pending or the info dialog was showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status text is put back on screen at once instead of waiting for the
                // service.
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        playFirstTrackOnConnect = false;
        // When the manager is not busy with this playlist, an expandable one is requested from the
        // manager and a fixed one is built at once from the resource arrays.
        if (!Radio192194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192194_track_types,
                    R.array.Radio192194_track_files);
            if (playlistExpandable) {
                // Keeps the refresh menu item so the user can reload the playlist.
                refreshNeeded = true;
                // don't accept an old playlist unless restoring the track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio192194/radio_playlist_687175_236164_192194";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
                        R.array.Radio192194_track_files,
                        R.array.Radio192194_track_titles,
                        R.array.Radio192194_track_descriptions,
                        R.array.Radio192194_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.className = getClass().getName();
                // The fixed playlist is ready at once, so it is shown here without waiting for the
                // manager.
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start works out the flags again and a recreation
            // keeps the restored ones; the manager's broadcast delivers the playlist later.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192194_track_types, R.array.Radio192194_track_files);
            }
            // During an expansion the refresh progress is shown until PLAYLIST_EXPANDED arrives.
            if (Radio192194_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys then change the music stream on this screen, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is read once at creation.
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady can apply them again
        // once its colors are known.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int customToolbarTextColor, int systemToolbarTextColor) {
        LinearLayout musicControls;

        // -1 means no custom color, leaving the controls' background as it was.
        if (customToolbarTextColor != -1) {
            toolbarColor = customToolbarTextColor;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The system color, or -1 for the theme color, then tints the controls.
        applyToolbarColor(systemToolbarTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a changed preference applies when the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playerIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent uses the service's START action and the same player type the play
            // requests send.
            playerIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while the activity is started, so broadcasts sent while it
        // is stopped are missed and onServiceConnected rebuilds the UI instead.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // check and repaint the GUI
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop()  {
        // The steps below undo onStart in the same order: save, stop background work, unbind,
        // unregister, and stop the UI timers.
        super.onStop();
        // save the playlist unless the playlist manager is busy with it
        if (playlistExpandable) {
            if (!Radio192194_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        // stop the cache synchronization task
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; the task checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // release views
        trackTitleView = null;
        // Dropping these views makes the next lookups find fresh ones, and makes updatePlaybackUi
        // rewrite the title after restart.
        seekBar = null;

        // clear refresh
        hideRefreshAction();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position survives even when onStop is never reached.
        savePlaybackState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            // Cancelling keeps a late result from touching dialogs of a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change and not closed.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings permission request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ( (pendingPermissionType != -1) && (pendingPermissionTrack != -1) ) {
                    ensureStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Starts the playlist manager service to save our current playlist into a file.
    private void savePlaylist() {
        // The manager saves the playlist it finds in its static current playlist, which is set
        // just before the start intent.
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.action.SAVE", null,
                this,
                Radio192194_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192194_playlist.json");
        Radio192194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()  {
        // The activities this one counts as parents come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The superclass's shared ParentChecker decides this, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService decides whether the new playlist is pushed to the service; it stays
            // true only when the service exists and holds no playlist or a matching one.
            boolean updateService = true;
            String action = intent.getAction();
            // A loaded playlist replaces the local one; the service keeps its own list when it
            // plays a different one.
            if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ( (audioService == null) || ( (audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist) ) ) {
                    // the service plays another playlist
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the old shuffle mode carries
                // over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio192194_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list before the
                    // list view and the service see it.
                    applyLoadedPlaylist(Radio192194.this, playlist);
                    refreshPlaylistView();
                    // Saved at once so the file on disk matches what is now shown.
                    savePlaylist();
                    if (updateService) {
                        // updateService is only true with a connected service, so audioService is
                        // not null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The blinking is restarted as after a reconnect if the service is paused on
                    // this playlist.
                    if ( (audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, for example one that is missing or too old, so it is
                // rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because the expand request
                // already asked the manager to save.
                if ( (audioService == null) || ( (audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist) ) ) {
                    // the service plays another playlist
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio192194_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Radio192194.this, playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh is finished whether or not a playlist came back.
                hideRefreshAction();
            }
            else if (!"com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not have.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this screen
            // only reflects its own list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum name; a missing or unknown name makes valueOf
                    // throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is starting: show its title and the pause button, stop
                        // blinking and reset the time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Clears the title unless it already shows the no-track text, and resets
                        // the bar and the buttons.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ( (statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi also restarts the once-a-second position updates.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused playback is marked by the blinking time text.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so the row states follow the service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position counts as 0.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is blanked while the service is stopped, matching the
                    // Stopped case above; an empty text shows the no-track text.
                    if ( (text != null) && (text.length() != 0) ) {
                        if ( (audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                }
                else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }
}
