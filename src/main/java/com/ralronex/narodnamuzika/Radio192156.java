/*
 * Shows a radio playlist as a list with play, pause and stop controls, drives playback through a
 * bound AudioService, and redraws itself from the broadcasts that service sends. onStart binds the
 * player and registers the receivers. onServiceConnected reconciles the activity's playlist with
 * the service's, adopting the service's instance when the two match. onStop saves the playlist,
 * unbinds and unregisters. The playlist comes either straight from resource arrays or from
 * Radio192156_PlaylistManager, which loads, expands and saves it and answers with broadcasts
 * handled by PlaylistManagerReceiver, while a per-track context menu routes ringtone, share, info,
 * caching and playback actions.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button listener and both playlist adapter callbacks, which is why refreshList
 * hands this same instance to the PlaylistAdapter constructor for all of its listener roles.
 */
public class Radio192156 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance shares one checker; isParentReachable delegates to it with this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // properties
    private int displayRotation = -1;

    // The playlist
    private Playlist playlist;

    // The audio service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack reads it to
     * decide whether it has to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart that runs before the connection
     * arrives does not bind twice. Only onStop clears it, and only when a binding had completed.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService through the ServiceBinder and then merges playlists; the receivers
     * and click handlers all work through the audioService reference set here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The steps below still test audioService for null after this assignment, so a null
            // reference leaves serviceBound true but skips all playlist work.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist merge, so it only redraws when the service already holds a
            // playlist matching this activity's; otherwise isPlayingPlaylist is false and nothing
            // changes.
            updatePlaybackUi();
            if (audioService != null) {
                // onStop stops the blink timer, so a paused track found on reconnect has to
                // restart the blinking time display here.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Two cases lead to a change. If the service's non-empty playlist matches ours, it
            // replaces our reference so both sides edit one object. If the service has none, null
            // or empty, it takes ours. A non-matching, non-empty service playlist is left alone
            // and this activity keeps its own.
            if (playlist != null && audioService != null) {
                Playlist ap = audioService.getPlaylist();
                if (ap != null && ap.size() != 0) {
                    // The audio service already has a playlist.
                    // If it matches the one used by this activity, use the
                    // service's instance and update the playlist UI.
                    if (playlist.matches(ap)) {
                        playlist = ap;
                        audioService.playerType = 3;
                        // Autoplay is switched off whenever this screen claims the service's
                        // playlist, here, in playTrack and in the pause, stop and reset context
                        // actions.
                        audioService.setAutoPlay(false);

                        // The adapter still points at the previous Playlist object, so it must be
                        // switched to the service's instance, or rows would be drawn from an
                        // out-of-date copy.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(ap);
                        }
                    }
                } else {
                    // The audio service does not have a playlist. Use our own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was available is honoured now by starting
                // the first track; clearing the flag keeps refreshList from starting it a second
                // time.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, so code guarded by
            // audioService != null still runs against it until onDestroy nulls it.
            serviceBound = false;
        }
    };

    // The cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same binder pattern as playerConnection; once connected, the cache service is told to open
     * the data file named for this screen, "Radio192156_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.openFile("Radio192156_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingLoader is tied to the cache connection, so it is dropped when that service
            // goes away.
            pendingLoader = null;
        }
    };

    // Blinks the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkOn value and then flips it. Starting from blinkOn
        // false, the first tick hides the time and sets blinkOn true, and the second shows it and
        // sets it false. Without a timeView the flag does not change.
        public void run() {
            boolean on = false;
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                on = ! blinkOn;
                blinkOn = on;
            }
        }
    });

    // BroadcastReceiver that receives and processes messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every action is ignored unless isPlayingPlaylist is true, so broadcasts about another
         * playlist leave this UI alone. recyclerView must already exist, because the state branch
         * calls getAdapter on it without a check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Messages are only relevant if we are playing a playlist
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    // The player state has changed.
                    String status = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // status must be the exact name of an AudioService.PlaybackState constant;
                    // Enum.valueOf throws on null or on an unknown name, and the default case
                    // covers any other constant.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        case Preparing:
                            if (audioService != null) {
                                // Preparing resets the bar and time to 0:00, and
                                // updatePlayPauseButtons(true) already hides play and shows pause
                                // while the track is buffering.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls progressBar, so the Stopped case looks it up again
                            // before resetting it.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared unless it currently shows the "no track" text,
                            // which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi refreshes the time and, when playing, starts the
                            // once-per-second progressUpdater chain; the explicit button call
                            // follows it.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // A pause shows the play button and starts blinking the frozen time;
                            // the other handled states call stopBlinking instead.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The whole list is rebound after any state change so that each row reflects
                    // the new playback state.
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position in the current track has changed
                    if (progressBar != null) {
                        // Both branches format the position the same way; only the bar update
                        // depends on progressBar, which stays null after onStop until it is looked
                        // up again.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the "no track" string. A stopped service whose
                    // displayed title is not that string gets a blank title instead, matching what
                    // the Stopped case does.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // The service has encountered an error.
                    String errMsg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // A broadcast without an error message leaves the title unchanged.
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    // BroadcastReceiver for messages from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // BroadcastReceiver that receives messages from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of the SetRingtoneService
         * that setRingtone starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // BroadcastReceiver that receives and processes messages from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Completes the asynchronous requests that loadPlaylist, expandPlaylist and savePlaylist
         * send to Radio192156_PlaylistManager. Loaded and expanded playlists are read from the
         * manager's static getLoadedPlaylist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from file.
                boolean isPlaying = true;
                // Counts as playing unless there is no service or the service holds a different
                // non-null playlist. Example: service bound and getPlaylist() null; the && part is
                // false, so isPlaying stays true and the service is handed the loaded playlist
                // below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous playlist's shuffle mode
                // carries over to the loaded one; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio192156_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so its current track is located
                    // in the new list, then the adapter is rebound, then the playlist is saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Hands the same object to the service again and re-marks the player type;
                    // syncServicePlaylist has already done this when the service was available.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Mirrors onServiceConnected: the controls are redrawn and blinking restarts
                    // if the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it instead.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded successfully.
                boolean isPlaying = true;
                // Same playing test as the loaded case. A failed load (PLAYLIST_NOT_LOADED) falls
                // back to expandPlaylist, whose reply lands in this branch. The expanded playlist
                // is not saved here, since expandPlaylist already asked the manager to save after
                // expanding, and refresh progress is hidden whether or not a playlist came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio192156_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved successfully.
            } else if ("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist service has encountered an error.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
                // acted on, by stopping the refresh progress that expandPlaylist started, and a
                // missing extra is ignored.
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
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

    // The audio service receiver
    private AudioServiceReceiver audioReceiver;

    // The set ringtone service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // The playlist manager service receiver
    private PlaylistManagerReceiver playlistReceiver;

    // Current player mode
    private PlayerMode streamType = PlayerMode.STREAM;

    // Playlist UI
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; refreshList scrolls it to the saved "listIndex" and savePreferences
     * reads its first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The track whose info dialog is loading. The context menu sets it before showDialog(3),
     * onPrepareDialog consumes it, and it is cleared when info arrives or loading is cancelled. It
     * is saved across recreation as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Dominant toolbar colour from onToolbarSwatchReady, painted as the controls' background.
     */
    private int swatchColor;
    private boolean blinkOn = false;
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, the next service connection or refreshList starts track 0
     * and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * -1 until onCreate resolves it from StationInfo.getIndex; the share actions pass it to
     * StationInfo.getName for their fallback text.
     */
    int defaultLabelResId = -1;
    /**
     * Written by the stream info error callback and compared in hasNewBadHtml; volatile makes a
     * write visible to whichever thread reads it. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    //UI Handler
    private final Handler uiHandler = new Handler();

    // Private instance variables
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these flags gate both the context menu entries and the
     * matching actions in onContextItemSelected; with the values given here only sharing is
     * offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingLoader;

    // Private UI variables
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and again whenever they are null, so each user
     * tolerates a layout without them.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * Nulled in onStop and found again by the Stopped broadcast; progressUpdater posts through the
     * time view while it is null.
     */
    private SeekBar progressBar;
    /**
     * Content view of the track info dialog, created in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so that it
     * can be saved and restored in onCreate.
     */
    private String statusText;
    /**
     * -1 means no ringtone request is pending; otherwise it holds context group 1, 2 or 3 awaiting
     * a permission, paired with pendingTrackPosition. Completed, denied or cancelled requests
     * reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * applyColors(-1) at the end of onCreate replaces this only when a toolbar theme resolves;
     * activeColor is reassigned there in every case.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private Toast toast = null;

    // Reconciles the cache state of the playlist items with the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Both doInBackground and onPostExecute dereference this field, so it must be assigned
         * before execute.
         */
        Radio192156 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks every playlist item, reconciles its cache record with the player, and returns
            // whether any record changed. The loop checks isCancelled on each round, so the cancel
            // in onStop ends it early. It reads the activity's fields from the background thread.
            boolean modified;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cleanCache and refillQueue come from CacheSettings; a downloaded flag survives
                // only when caching is enabled and the cached file still exists.
                boolean cleanCache = CacheSettings.isCacheEnabled();
                boolean refillQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and because isPlaying is false, the PLAYING/STREAMING check
                    // below treats every row as not playing.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileUri = playlistItem.uri;
                            boolean itemIsPlaying = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // Example: caching is enabled but the file was deleted, so
                                // cacheLives is false and the record is marked not downloaded.
                                // With caching disabled the flag is cleared even when the file
                                // exists.
                                if (cacheItem.downloaded && !(cleanCache && activity.cacheLives(fileUri))) {
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are requested again, only
                                // for downloadable non-stream items, and with the same arguments
                                // as the context menu's queue action (group 12).
                                if (refillQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! isPlaying || ! itemIsPlaying)) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item is stamped STREAMING, PLAYING or PAUSED from the
                            // live service state, and modified is set even if the record already
                            // had that state, so the list is rebound whenever something is playing
                            // or paused.
                            if (isPlaying && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, and
                    // playback states are left as they are.
                    int itemCount = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < itemCount && ! isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileUri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(fileUri) && activity.audioCacheService.getItem(fileUri).downloaded && !(cleanCache && activity.cacheLives(fileUri))) {
                                activity.audioCacheService.setDownloaded(fileUri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                // Without a playlist or a cache service there is nothing to compare, so the task
                // reports no change.
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is rebound only for an uncancelled run that changed at least one record.
            if (! isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for an item. With a title, any non-empty album, artist and year follow in
     * parentheses, in that order, separated by commas. Example: title "Song", album "A", empty
     * artist, year "1999" gives "Song (A, 1999)". The result is passed through the listening_to
     * format string even when it is empty.
     */
    private String nowPlayingText(AudioItem item) {
        // Get the current track's information
        String currentMsg = "";
        if (item != null) {
            currentMsg = item.title;
            // With an empty title the URI is used, or an empty string when the URI is null or
            // empty too; this branch never adds album details or a second URI.
            if (currentMsg == null || currentMsg.length() <= 0) {
                currentMsg = item.uri;
                if (currentMsg != null && currentMsg.length() > 0) {
                    currentMsg = item.uri;
                } else {
                    currentMsg = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    currentMsg += " (";
                    if (hasAlbum) {
                        currentMsg += album;
                        if (hasArtist) {
                            currentMsg += ", " + artist;
                        }
                        if (hasYear) {
                            currentMsg += ", " + year;
                        }
                    } else if (hasArtist) {
                        currentMsg += artist;
                        if (hasYear) {
                            currentMsg += ", " + year;
                        }
                    } else if (hasYear) {
                        currentMsg += year;
                    }
                    currentMsg += ")";
                }
                // Example: for an item that shows its URI, "Song (A)" becomes "Song (A)", a space,
                // and then the URI.
                if (item.showsUri()) {
                    if (currentMsg.length() > 0) {
                        currentMsg += " ";
                    }
                    currentMsg += item.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, currentMsg);
        return nowPlaying;
    }

    /**
     * which is the context-menu group (1 ringtone, 2 notification, 3 alarm) and is also used as
     * the permission request code; pos is the playlist index, stored in pendingTrackPosition.
     */
    private void saveToStorage(int which, int pos) {
        pendingRequestCode = which;
        pendingTrackPosition = pos;
        // WRITE_EXTERNAL_STORAGE is checked before setRingtone runs. When it is missing, the
        // method returns and the action resumes in onRequestPermissionsResult with the stored
        // position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, the request only goes out after the user
            // confirms the dialog; declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    // Here which is the dialog button and shadows the method parameter, so the
                    // request code is taken from the pendingRequestCode field instead.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio192156.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The permission request code is the context group itself, so cases 1 to 3 of
                // onRequestPermissionsResult map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which
                );
            }
            return;
        }

        // Proceed with the requested action
        switch (which) {
            // With the permission already held, groups 1, 2 and 3 map to the matching
            // RingtoneManager type; any other code does nothing but still clears the pending pair.
            case 1:
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing the maximum age it should
     * accept; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver. onCreate passes a day normally and 0 while track info is being
     * restored, and onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.LOAD", null, this, Radio192156_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192156_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // properties used by track info dialog
    boolean showingTrackInfo;
    /**
     * These dialog fields are filled by showTrackInfo or the tag listener, rendered by
     * onPrepareDialog(2), and round-tripped through onSaveInstanceState so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the dialog fields for a stream from a server result and swaps the progress dialog for
     * the info dialog. The loader fields are cleared at once on the calling thread, while the
     * dialog work is posted to uiHandler so it runs on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, TrackResult result) {
        infoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            final TrackResult r = result;
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // A null result or the TrackResult.empty() instance, compared by reference,
                    // shows only the item title; any other result adds the song title plus the
                    // status, listener and bitrate lines.
                    if (r != null && r != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (r.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song "Tune" give "Radio X", a
                            // blank line, then "Tune", using the platform line separator.
                            trackInfoTitle = item.title + nl + nl + r.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (
                                (r.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, r.currentListeners, r.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, r.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, r.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, r.bitrate)
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tags, so artist, album and year are blanked here and
                    // their dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI returns false, which
     * sends onPrepareDialog to the empty-result path without starting a task.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back or outside taps, so every way out of the dialog reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Listeners
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play pushes this playlist into the service, even if the service was playing another
            // one, and starts at the playlist's current index, or 0 without a playlist. Nothing
            // happens until the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including null, toggles to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode is treated as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Context menu callbacks

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each menu item's id carries the playlist position and its group id the action, which
        // onContextItemSelected decodes. An invalid position gives an empty menu, the info entry
        // (group 6) appears only for a non-null item, and the ringtone entry also needs a device
        // with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu listener
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each known group returns true even when its enabling flag is off and nothing was done;
        // an id of -1 or an unknown group goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Set pos as ringtone
                case 1: {
                    // Groups 1 to 3 need two permissions in turn: write-settings first, through
                    // the system screen and onActivityResult, then storage inside saveToStorage,
                    // and only then setRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                // Set pos as notification
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                // Set pos as alarm
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                // Share pos
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(pos);
                            if (trackItem != null) {
                                // nowPlayingText already wraps the text in listening_to; only an
                                // empty result falls back to the station name.
                                String shareText = nowPlayingText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultLabelResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Load/show the track info dialog for the specified pos
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            trackItem.kind.isStream();
                            // onPrepareDialog(3) reads pendingItem to choose and start the info
                            // loader, so it has to be set before showDialog.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download pos
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        // Only downloadable non-stream items can be cached. With the cache service
                        // bound the request goes straight to it; otherwise a DOWNLOAD intent
                        // starts the service, with AUTOPLAY true for group 11 and false for group
                        // 12.
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Queue pos for caching
                case 12: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancel download/caching of pos
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Play pos
                case 14: {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Start playing pos
                case 15: {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause if pos is playing
                case 16: {
                    // Pause and stop act only when pos is the current track of the playlist the
                    // service is playing; any other position does nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Stop playing pos
                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Reset position of pos
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isChanged;
                        // For the current track the player is reset and its cached progress
                        // zeroed; for any other track only the cached progress is zeroed, which
                        // needs the cache service. The list is rebound only when something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            isChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            isChanged = true;
                        } else {
                            isChanged = false;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter rva = recyclerView.getAdapter();
                            if (rva != null) {
                                rva.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete the cached file for pos
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            // Deletion goes to the bound cache service, or is sent as a DELETE
                            // intent when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions, such as an adapter's no-position value of -1, are ignored.
     */
    @Override
    public final void onTrackSelected(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. The outcome is judged by canWriteSettings rather than resultCode.
        // On success the stored request continues to the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    saveToStorage(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192156_activity_title);

        // The controls layout is inflated into the stub. With setInflatedId(View.NO_ID) the
        // inflated view keeps the id its own layout gives it, and a failed inflation hides the
        // stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired here once; updatePlayPauseButtons later only toggles their
        // visibility.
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

        // Several handlers use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelResId == -1) {
            defaultLabelResId = StationInfo.getIndex(this);
        }

        // Restore the saved state, if any
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a lookup was in flight ("GettingTrackInfo" present) or
        // the dialog was open; it decides the maximum playlist age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown immediately, before any service connection exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;

        // If the manager is already loading or expanding, no new request is made and its result is
        // handled by PlaylistManagerReceiver. Otherwise an expandable playlist is loaded from the
        // saved file, while a fixed one is built from resources and shown straight away.
        if (!Radio192156_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192156_track_types, R.array.Radio192156_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes DAY_IN_MILLIS, while a restore with the info
                // dialog open or loading passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? android.text.format.DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously with the current shuffle mode and repeat
                // OFF, tagged with this class name, and handed straight to the adapter.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio192156/radio_playlist_687175_236164_192156";
                Playlist.PlaylistExpander loaded = pe.withResources(this, R.array.Radio192156_track_files, R.array.Radio192156_track_titles,
                        R.array.Radio192156_track_descriptions, R.array.Radio192156_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192156_track_types, R.array.Radio192156_track_files);
            }
            // An expansion that is already running shows refresh progress, deferred through
            // startProgress until the menu exists.
            if (Radio192156_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation keeps its initial -1 when no display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors take the text colour from the toolbar theme; onToolbarSwatchReady
        // repeats the call with the swatch's title colour.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                // Dialog 3 is the indeterminate "getting track info" spinner. Cancelling it
                // cancels the running loader and removes the dialog, so the next showDialog(3)
                // builds a new one; without a loader the cancel does nothing further.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Dialog 2 is the info dialog. Its view is kept in trackInfoView because
                // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Both
                // OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        mi.inflate(menuId, menu);

        // With shareAsAction the share item is shown as an action with the share icon; otherwise
        // it is removed from the menu.
        if (shareAsAction) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi2 != null) {
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a showRefreshAction
        // requested before the menu existed is replayed through startProgress. Otherwise
        // refreshMenuItem is nulled, so showing or hiding the refresh action has no effect.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the info task; the service binding was already released in onStop, so only the
        // reference is dropped here.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.share) {
            String nowPlaying = "";
            // Share text prefers the service's now-playing text, skipped when it equals the "no
            // track" string, plus the URI for items that show it. Without a loaded track the
            // playlist's current item is used, and if that still yields nothing, the station name
            // is shared.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                // Get the current track's information
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item2.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(item2);
                }
            }
            String shareText = nowPlaying;
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationInfo.getName(this, defaultLabelResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            // Refresh saves the scroll position first and then re-expands the playlist through the
            // manager.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items apply the mode without a toast and leave handled false, so the
            // superclass also receives the selection.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, playback state and current track on every pause, so refreshList
        // can scroll back after recreation.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // Dialog 3 is prepared each time it is shown, and this is where the loader for
                // pendingItem starts. Streams use StreamInfoTask on the URI, while files read
                // their tags through AssetInfoTask or RemoteInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.kind.isStream()) {
                        // Live stream: read the stream server's metadata
                        if (hasNewBadHtml(item.uri)) {
                            // The task's result goes through showTrackInfo, which clears the
                            // loader fields and swaps the dialogs.
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String doc, int result) {
                                    // Only codes -3 and -1 keep the rejected document, in lastBadHtml.
                                    switch (result) {
                                        case StreamInfoTask.ERROR_HTTP:
                                        case StreamInfoTask.ERROR_NO_STATUS:
                                            lastBadHtml = doc;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The progress dialog closes and a toast tells that the lookup failed.
                                    removeDialog(3);
                                    Toast.makeText(Radio192156.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                            infoLoader = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // For a URI that hasNewBadHtml rejects, the info dialog opens at once
                            // with just the item title.
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Runs when the tags are read: it clears the loader fields itself,
                        // replaces the spinner with dialog 2, and falls back to the item title
                        // when the tag title is null or empty.
                        TrackInfoListener tagsListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                // A file without tags (null) shows its own title and no details.
                                String title = tags != null ? tags.title : "";
                                String album = tags != null ? tags.album : "";
                                String artist = tags != null ? tags.artist : "";
                                String year = tags != null ? tags.year : "";
                                infoLoader = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Local assets are opened relative to the playlist folder. Example: folder
                        // "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                        // opens "a.mp3".
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                            infoLoader = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the loader fields are cleared and
                                // the dialog shows the item's own title through the null-result
                                // path of showTrackInfo.
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is not a local asset has its tags read from its URI.
                            RemoteInfoTask urlTask = new RemoteInfoTask(tagsListener);
                            infoLoader = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no pending item, for example after recreation without a lookup in
                    // flight, the spinner is removed; the removal is posted so it happens after
                    // the current showDialog call has finished.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            case 2: {
                // Dialog 2 is filled from the saved fields only while showingTrackInfo is true.
                // The artist, album, year, stream details and description sections each show
                // heading, divider and text together when their text is non-empty, and hide all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the "track has no title" string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoAlbum);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoYear);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the description is
                            // laid out; trackInfoScrollY is 0 for new info and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1 to 3 are the context groups that saveToStorage used; the
                    // saved position is replayed only when the first result is a grant.
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return; a fixed playlist built from
        // resources is left as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Radio192156_PlaylistManager.getStatus(this);
            // Depends on the manager's last status: EXPANDED expands again, SAVED reloads the file
            // with a maximum age of one day, and any other status starts nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = android.text.format.DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state needed to restore this activity instance
        if (pendingItem != null) {
            // Each key written here must match the one onCreate reads, including the spelling
            // "LastBad7Html".
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; when the dialog is not showing no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // startProgress is saved so that refresh progress requested before the menu existed
        // survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player mode
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the player service, if we are not already bound
        if (! serviceBound && ! serviceBinding) {
            // The player binding uses BIND_AUTO_CREATE with the START action and PLAYER_TYPE 3 in
            // the intent; the two flags keep repeated onStart calls from binding twice.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, which onStop
            // restores, so each onStart/onStop pair registers and unregisters it once.
            IntentFilter audioFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio192156_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled, so it stops walking the playlist while the activity
        // is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection; serviceBinding is reset with it so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Release the BroadcastReceivers so they do not leak
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (timeView != null) {
            // progressUpdater posts itself to whichever view was available, so its callbacks are
            // removed from both.
            timeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Release the views so they are looked up again when we return
        trackTitleView = null;
        // A null trackTitleView makes updatePlaybackUi rewrite the title from the service after
        // the next connection.
        progressBar = null;

        // Collapses the refresh action view and clears startProgress.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColorHex, int titleColorHex) {
        // -1 means no dominant colour was found, so the controls' background is left unchanged;
        // the title colour is applied either way.
        if (dominantColorHex != -1) {
            swatchColor = dominantColorHex;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(swatchColor);
            }
        }
        applyColors(titleColorHex);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent screens are listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String name = getString(R.string.Radio192156_activity_title);
        return name;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks the time view up lazily and keeps it; unlike trackTitleView, it is not cleared in
     * onStop.
     */
    private void setCurrentTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    // Starts playing the track at the given index
    private void playTrack(int index) {
        // The cursor is moved first, then the item is taken from the adapter at the same index;
        // nothing plays if the adapter has no item there or the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem newItem = null;
        PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
        if (rva != null){
            newItem = rva.getItem(index);
        }
        if (newItem != null && audioService != null) {
            // Plays through the service with autoplay off and TRACK_INDEX set; the index refers to
            // this playlist, which the service has just been given.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes updatePlaybackUi write the new title. If the
            // connection was lost, the same play intent is used to bind again, and
            // updatePlaybackUi then runs from onServiceConnected.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so the title is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Names only the three RingtoneManager types this screen offers; any other type throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        String name;
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            } default: {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }
        return name;
    }

    private static String getEventName() {
        // Example: "Radio" lowercased is "radio", joined with an underscore to "event" as
        // "radio_event".
        String resName = "Radio".toLowerCase() + "_" + "event";
        return resName;
    }

    /**
     * The last step of the ringtone chain, reached after both permissions. External storage must
     * be mounted and pos valid. Live streams are refused with a toast, as is the ringtone type on
     * devices without a phone radio. Otherwise the item, playlist folder and type go to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int pos, int mediaType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else if (! hasCellularPhone() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays and save the result to
        // the JSON file; the reply is PLAYLIST_EXPANDED, or ERROR with a status.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192156_PlaylistManager.class);

        // A playlist built from the asset path, with the current shuffle mode and repeat OFF, is
        // registered with the manager through the static setLoaded before the service starts.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio192156/radio_playlist_687175_236164_192156";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;

        pe.className = getClass().getName();
        Playlist ap = pe.build();
        Radio192156_PlaylistManager.setLoaded(ap);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192156_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192156_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192156_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192156_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192156_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PlaylistManagerReceiver hides it on EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    // Hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service that has no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index work is done only when the service holds an object other than the field
                // playlist, and that object must match newPlaylist or the method returns without
                // touching the service. The service's index is kept if its item is the service's
                // current track; otherwise the current item is looked up in newPlaylist, first as
                // an item and then by URI. Example: service index -1, current item found at 2, so
                // newPlaylist's current index becomes 2.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Try to find the current track by its file URI
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is saved/restored separately
                newPlaylist.playbackState = audioService.getState();
            }
            // Update the playlist used by the audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity in its listener roles, and
            // afterwards only pointed at the new playlist object.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192156));
            } else {
                PlaylistAdapter rva = (PlaylistAdapter)recyclerView.getAdapter();
                if (rva != null) {
                    rva.setPlaylist(playlist);
                }
            }

            // Scrolls to the row that savePreferences stored as "listIndex", or 0 when none was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int defaultIndex = 0;
                int position = prefs.getInt("listIndex", defaultIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                // With a pending refresh, track 0 starts if the service is stopped, or paused on
                // another playlist; && binds tighter than ||, so a stopped service starts no
                // matter which playlist it holds.
                if (audioService.isStopped() || audioService.isPaused() && ! isPlaying) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. The playlist's playback state and current index are saved too,
            // and commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Takes the mode from the activity's playlist first, then from the service, then falls
        // back to SEQUENTIAL; a playlist whose shuffleMode is null makes this return null.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedbackText) {
        if (playlist != null) {
            // The mode is set on both the activity's playlist and the service's, which may be the
            // same object, and stored as PLAYLIST_MODE in the
            // "com.ralronex.narodnamuzika.AudioActivity" preferences; mode must be non-null
            // because its name is written.
            playlist.shuffleMode = mode;
        }
        Playlist ap = null;
        if (audioService != null) {
            ap = audioService.getPlaylist();
        }
        if (ap != null) {
            ap.shuffleMode = mode;
        }
        String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        // A null feedback text, which the menu items pass, changes the mode silently.
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackText) {
        // The repeat mode goes to the service through its setter and to the playlist field
        // directly, and is stored as REPEAT_MODE in the same preferences file as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        String PREFS_NAME = "com.ralronex.narodnamuzika.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    private boolean isPlayingPlaylist() {
        // The gate for all service-driven UI updates: a connected service whose playlist matches
        // this activity's according to Playlist.matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean cacheLives(String fileUri) {
        boolean lives = false;

        if (audioCacheService != null) {
            if (fileUri != null && fileUri.length() > 0) {
                // True only with a bound cache service, a non-empty URI, and a file present at the
                // path the service maps that URI to.
                if (new File(audioCacheService.getPath(fileUri)).exists()) {
                    lives = true;
                }
            }
        }

        return lives;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // 23 is the API level from which Settings.System.canWrite is used; on earlier versions the
        // method reports true.
        int Build_VERSION_CODES_M = 23;
        if (Build.VERSION.SDK_INT < Build_VERSION_CODES_M) {
            // Pre-M devices have no run-time permissions
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int which, int pos) {
        // Stores the request and shows a confirm dialog. OK opens the system write-settings screen
        // for this package with request code 50, which onActivityResult handles, while Cancel,
        // back or any other button clears the pending pair.
        pendingRequestCode = which;
        pendingTrackPosition = pos;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            // which is the dialog button here, not the context group.
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void applyColors(int titleColorHex) {
        // -1 means the normal colour comes from the toolbar theme's text colour; any other value
        // is used directly. activeColor starts equal to it and becomes the theme's accent colour
        // when a toolbar theme resolves.
        if (titleColorHex == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            normalColor = titleColorHex;
        }
        activeColor = normalColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        // The play, pause and stop icons and the title and time texts are all tinted with
        // normalColor.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showRefreshAction() {
        // Without a menu yet, the request is remembered in startProgress for onCreateOptionsMenu;
        // with one, the refresh action view is expanded and the flag cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    private void stopBlinking() {
        // Needs the time view; forcing it VISIBLE means a stop in the middle of a blink cycle
        // never leaves the time hidden.
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        if (audioService != null) {
            // Acts only while the service plays this playlist. The title is rewritten only when
            // trackTitleView is null, which happens after onStop or playTrack; at other times the
            // title set by broadcasts stays.
            if (isPlayingPlaylist()) {
                // Use the audio service to get the current track's information
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String currentMsg = audioService.getNowPlayingText();
                        setTrackTitle(currentMsg);
                    }
                    // A position of -1 shows 0:00. While playing, any queued progressUpdater is
                    // removed before a new one is posted a second later, which keeps a single
                    // update chain.
                    int seekMsec = audioService.getPosition();
                    if (seekMsec != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekMsec));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position about once per second while the service is playing and stops
            // rescheduling itself once it is not. It posts through progressBar when that view
            // exists and through timeView otherwise, and a position of -1 shows 0:00 while the bar
            // receives -1.
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192156.PlaylistManager.action.SAVE", null, this, Radio192156_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192156_playlist.json");
        // The current playlist is handed to the manager through setLoaded before the SAVE intent,
        // which names the JSON file; the manager answers with PLAYLIST_SAVED.
        Radio192156_PlaylistManager.setLoaded(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Example: isPlaying is true but the service
        // plays another playlist, so shouldHidePlay is false, play shows and pause hides.
        boolean shouldHidePlay = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldHidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldHidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once and reused, so rapid mode changes update one message; null
            // or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }

    }

}
