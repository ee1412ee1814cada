/*
 * Drives a radio screen that shows a playlist of tracks and streams in a RecyclerView and sends
 * play, pause, stop, next and previous requests to AudioService as intents. It binds to
 * AudioService and AudioCacheService to read playback and cache state. Playlists are built
 * straight from resource arrays, or go through Radio192167_PlaylistManager, which loads, expands
 * and saves them in the background and answers with broadcasts that PlaylistManagerReceiver
 * applies. AudioServiceReceiver keeps the title, time, seek bar and buttons in step with the
 * service while this screen's list is the one it plays. Long-pressing a track leads to info
 * dialogs, sharing, cache actions, or a permission chain that ends in SetRingtoneService. Bindings
 * and receivers are set up in onStart and torn down in onStop, so audioService is null until the
 * first connection and is checked before use.
 */
package com.ralronex.narodnamuzika;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, because refreshAdapter passes this activity three times to
 * PlaylistAdapter; taps reach onTrackSelected and long presses reach onCreateTrackContextMenu.
 */
public class Radio192167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color from the toolbar swatch, stored by onToolbarSwatchReady and painted on the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * -1 marks it unset; onCreate fills it from StationInfo.getIndex, and both share paths pass it
     * to StationInfo.getName to build the default share text.
     */
    int fallbackColor = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle; the receivers compare it with the no_track string to
     * decide whether to blank the title, and it is saved under StatusText so a rotation keeps it.
     */
    private String statusText;
    /**
     * Request code of a ringtone, notification or alarm save that waits on a permission answer,
     * with -1 meaning none; it is set together with pendingTrackIndex and both are reset together
     * when the permission chain ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the waiting save applies to; -1 when nothing waits.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences at the start of each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    protected RecyclerView recyclerView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * The list on screen. It may be a separate object that merely matches the service's list, or,
     * once onServiceConnected adopts it, the very instance the service holds, so service-side
     * index changes show here directly.
     */
    private Playlist playlist;
    private CacheListener cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, recomputed by applyThemeColors; the starting value
     * stands until the first call.
     */
    private int themeColor = -536870913;
    /**
     * Accent derived from the toolbar theme, falling back to themeColor when the theme attribute
     * does not resolve.
     */
    private int themeAccentColor = -536870913;
    /**
     * Set when the connection reports in and cleared on disconnect or onStop; playTrackAt rebinds
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call already issued, so onStart does not bind a second time while the
     * first is pending; onStop clears it along with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These switches decide which context-menu entries onCreateTrackContextMenu adds; ringtone,
     * notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share action or removes it.
     */
    private boolean shareVisible = true;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it chooses
     * between loading through the manager and building directly, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the blinker: a tick shows the time while this is true and hides it while false,
     * then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so lookup
     * callbacks post dialog and field work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache sync task, if one is running; onStop cancels and drops it.
     */
    private CacheSyncTask metadataTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; its
     * scroll view position is saved with the instance state.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied after its
     * rows are filled; new lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the info dialog rows; a null or empty value hides the row's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching or about to fetch; onPrepareDialog reads it, and it is
     * kept across rotation under the GettingTrackInfo key.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, held so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, as lookup callbacks write it. It holds the uri of the last stream whose lookup
     * gave no result, or page text left by two error codes, and isDifferentFromLastHtml compares
     * stream uris against it.
     */
    volatile String lastBadHtml;
    /**
     * Refresh item of the options menu, or null before the menu exists or when refresh is not
     * offered; startRefreshAnimation defers the spinner while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner start that arrived before the menu existed; onCreateOptionsMenu honours it once
     * the refresh item is found, and it is kept across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable, and
     * kept across rotation.
     */
    private boolean needRefreshAction;
    /**
     * When set, the first track starts once both the service and a playlist are present;
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean needsTrackRefresh;
    /**
     * True while the info dialog is on screen; its OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to record the scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Connection to AudioService; it reconciles the service's playlist with this screen's list
     * each time the binding comes up.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service, read through serviceReference; the
            // cast expects the service to hand out a ServiceBinder.
            Radio192167.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio192167.this.serviceBound = true;
            // Brings title, time and buttons up to date at once instead of waiting for the next
            // broadcast.
            Radio192167.this.updateNowPlaying();
            // A paused track starts blinking again here, because onStop stopped the blinker.
            if (Radio192167.this.audioService != null && Radio192167.this.isPlaylistPlaying()
                    && Radio192167.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio192167.this.startBlinker();
            }
            if (Radio192167.this.playlist != null && Radio192167.this.audioService != null) {
                Playlist currentPlaylist = Radio192167.this.audioService.getPlaylist();
                // A service list with no items counts as no list and takes the else branch below.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's own instance lets index and state changes made by the
                    // service show in this list without copying; a service list that does not
                    // match stays in place and keeps playing.
                    if (Radio192167.this.playlist.matches(currentPlaylist)) {
                        Radio192167.this.playlist = currentPlaylist;
                        // Player type 3 is the same value this class puts in the PLAYER_TYPE extra
                        // of its play intents, and autoplay is turned off on each hand-over.
                        Radio192167.this.audioService.playerType = 3;
                        Radio192167.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio192167.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it receives this screen's list.
                    Radio192167.this.audioService.setPlaylist(Radio192167.this.playlist);
                    Radio192167.this.audioService.playerType = 3;
                    Radio192167.this.audioService.setAutoPlay(false);
                }
                // A track start requested before the service was bound is carried out now and
                // cleared so it does not repeat on the next connection.
                if (Radio192167.this.needsTrackRefresh) {
                    Radio192167.this.playTrackAt(0);
                    Radio192167.this.needsTrackRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag drops; audioService keeps its last reference, and playTrackAt rebinds
            // when it sees the flag cleared.
            Radio192167.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Same binder pattern as the playback connection, this time yielding the cache
            // service.
            Radio192167.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio192167.this.cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects.
            Radio192167.this.audioCacheService.openFile("Radio192167_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Radio192167.this.cacheBound = false;
            // The cache callback is dropped along with the binding.
            Radio192167.this.cacheCallback = null;
        }
    };
    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A missing time view skips the tick entirely, leaving blinkOn unchanged.
            if (Radio192167.this.currentTimeView != null) {
                if (Radio192167.this.blinkOn) {
                    Radio192167.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio192167.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio192167.this.blinkOn = !Radio192167.this.blinkOn;
            }
        }
    });
    /**
     * Updates the time, and the seek bar when present, from the service position, then posts
     * itself again after 1000 ms only while the service still plays, so the loop ends on its own
     * at pause or stop. updateNowPlaying removes a queued copy before posting, which keeps a
     * single loop alive.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio192167.this.audioService != null) {
                // seekBar is only looked up in resetProgress and is cleared in onStop, so in many
                // passes only the time text is updated and the loop is posted on the time view.
                if (Radio192167.this.seekBar != null) {
                    int position = Radio192167.this.audioService.getPosition();
                    // -1 is the service's answer when it has no position; the text then shows
                    // 0:00.
                    if (position != -1) {
                        Radio192167.this.seekBar.setProgress(position);
                        Radio192167.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192167.this.seekBar.setProgress(position);
                        Radio192167.this.setCurrentTimeText("0:00");
                    }
                    if (Radio192167.this.audioService.isPlaying()) {
                        Radio192167.this.seekBar.postDelayed(Radio192167.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio192167.this.audioService.getPosition();
                    if (position != -1) {
                        Radio192167.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192167.this.setCurrentTimeText("0:00");
                    }
                    if (Radio192167.this.audioService.isPlaying()) {
                        Radio192167.this.currentTimeView.postDelayed(Radio192167.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records with the disk and with playback in the background, then redraws the
     * list when anything changed. The activity field must be set before execute, and both loops
     * stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192167 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without both a playlist and a bound cache service there is nothing to compare, and
            // the result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // keepDownloads reflects whether caching is enabled; with it off, every downloaded
                // flag met in the loops is cleared.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean doAutoDownloads = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The current item comes from the service only when it plays this same list;
                    // otherwise an empty item is used, so no row counts as current.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Example: a record marked downloaded, with caching off or with
                                // its file missing from the cache path, is unmarked and changed
                                // becomes true; with caching on and the file present it stays
                                // marked.
                                if (cacheItem.downloaded && !(keepDownloads && Radio192167.isCachedFile(this.activity, uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading if the
                                // item is downloadable and not a stream; in any other case a
                                // PLAYING or STREAMING record that is not the service's current
                                // track is reset to STOPPED.
                                if (doAutoDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as it was.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked; playback
                    // states are left alone.
                    int n = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)
                                    && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepDownloads && Radio192167.isCachedFile(this.activity, uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            // changed is true when at least one record was altered, which tells onPostExecute to
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // A cancelled task or a false result leaves the list as drawn; otherwise the whole
            // adapter is refreshed because the changed rows are not tracked.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates. All of them are dropped while the service
     * plays some other list, so another screen's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio192167.this.isPlaylistPlaying()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // on any other value.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and zeroes the bar
                        // and time before audio begins.
                        case Preparing:
                            if (Radio192167.this.audioService != null) {
                                Radio192167.this.setTrackTitle(Radio192167.this.audioService.getNowPlayingText());
                            }
                            Radio192167.this.updatePlayButtons(true);
                            Radio192167.this.stopBlinker();
                            if (Radio192167.this.seekBar != null) {
                                Radio192167.this.seekBar.setProgress(0);
                            }
                            Radio192167.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped zeroes the progress, offers play again and leaves the time
                            // steadily visible.
                            Radio192167.this.resetProgress();
                            Radio192167.this.updatePlayButtons(false);
                            Radio192167.this.stopBlinker();
                            // The title is blanked unless it already shows the no_track text; a
                            // null statusText keeps it as well.
                            if (Radio192167.this.statusText != null
                                    && !Radio192167.this.statusText.equals(Radio192167.this.getString(R.string.no_track))) {
                                Radio192167.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes title and time through updateNowPlaying, which
                            // also restarts the one-second progress loop.
                            Radio192167.this.updateNowPlaying();
                            Radio192167.this.updatePlayButtons(true);
                            Radio192167.this.stopBlinker();
                            break;
                        case Paused:
                            // Paused keeps the last time on screen and makes it blink.
                            Radio192167.this.updatePlayButtons(false);
                            Radio192167.this.startBlinker();
                            break;
                        default:
                            break;
                    }
                    // After any state broadcast the whole list is redrawn so rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = Radio192167.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio192167.this.seekBar != null) {
                        // The seek position extra defaults to 0 when missing, which shows as the
                        // start of the track.
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192167.this.seekBar.setProgress(position);
                        Radio192167.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio192167.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Example: a null or empty text becomes the no_track string; a non-empty text
                    // arriving while the service is Stopped and the title shows something other
                    // than no_track becomes an empty title.
                    if (text == null || text.length() == 0) {
                        text = Radio192167.this.getString(R.string.no_track);
                    } else if (Radio192167.this.audioService != null
                            && Radio192167.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio192167.this.statusText != null
                            && !Radio192167.this.statusText.equals(Radio192167.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Radio192167.this.setTrackTitle(text);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Of TRACK_CHANGED and ERROR only ERROR passes the test above; a null message
                    // keeps the old title.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio192167.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's replies: a loaded or expanded list replaces this screen's list and is
     * handed to the service, a missing file triggers an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced: false when there is no
                // service, or when the service holds a list that does not match; a service with no
                // list counts as a match.
                boolean targetMatchesService = true;
                if (Radio192167.this.audioService == null || Radio192167.this.audioService.getPlaylist() != null
                        && !Radio192167.this.audioService.getPlaylist().matches(Radio192167.this.playlist)) {
                    targetMatchesService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before this.playlist is swapped, so the loaded list takes the shuffle mode
                // of the list it replaces, while repeat is forced OFF.
                Playlist.ShuffleMode shuffle = Radio192167.this.getPlaylistMode();
                // The manager passes the list through its static current playlist rather than in
                // the intent; a null there means nothing is applied.
                Playlist loaded = Radio192167_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio192167.this.playlist = loaded;
                    Radio192167.this.playlist.repeatMode = repeat;
                    Radio192167.this.playlist.shuffleMode = shuffle;
                    // Hand the list to the service, redraw it, then write it back to the file
                    // through the manager.
                    Radio192167.this.syncServicePlaylist(Radio192167.this.playlist);
                    Radio192167.this.refreshAdapter();
                    Radio192167.this.savePlaylistToFile();
                    // Pushed again when the service was on the old list, so playback moves to the
                    // new one even when syncServicePlaylist returned without handing it over.
                    if (targetMatchesService) {
                        Radio192167.this.audioService.setPlaylist(Radio192167.this.playlist);
                        Radio192167.this.audioService.playerType = 3;
                    }
                    Radio192167.this.updateNowPlaying();
                    // Resumes the blink for a paused track of the new list.
                    if (Radio192167.this.audioService != null && Radio192167.this.isPlaylistPlaying()
                            && Radio192167.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio192167.this.startBlinker();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays instead;
                // that request also saves on completion.
                Radio192167.this.expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean targetMatchesService = true;
                if (Radio192167.this.audioService == null || Radio192167.this.audioService.getPlaylist() != null
                        && !Radio192167.this.audioService.getPlaylist().matches(Radio192167.this.playlist)) {
                    targetMatchesService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio192167.this.getPlaylistMode();
                Playlist expanded = Radio192167_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio192167.this.playlist = expanded;
                    Radio192167.this.playlist.repeatMode = repeat;
                    Radio192167.this.playlist.shuffleMode = shuffle;
                    Radio192167.this.syncServicePlaylist(Radio192167.this.playlist);
                    Radio192167.this.refreshAdapter();
                    if (targetMatchesService) {
                        Radio192167.this.audioService.setPlaylist(Radio192167.this.playlist);
                        Radio192167.this.audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list arrived, so the spinner stops after each expand
                // reply.
                Radio192167.this.stopRefreshAnimation();
            } else if (!"com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio192167.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)
                    && "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item: the title followed by any of artist, album and year in
     * parentheses, then the uri when the item shows it; with no title, the uri alone. Example:
     * title "Song", artist "A", empty album, year "1999" gives "Song (A, 1999)", which is then
     * placed into the listening_to string. A null item still returns that string around an empty
     * part.
     */
    private String describeNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            } else {
                msg = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The separators depend on which parts exist: artist and year without album give
                // "A, 1999", album and year give "B, 1999", year alone gives "1999".
                if (gotArtist || gotAlbum || gotYear) {
                    msg = msg + " (";
                    if (gotArtist) {
                        msg = msg + artist;
                        if (gotAlbum) {
                            msg = msg + ", " + album;
                        }
                        if (gotYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (gotAlbum) {
                        msg = msg + album;
                        if (gotYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (gotYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                }
                // The uri is appended after a space when the item asks for it to be shown.
                if (item.showsUri()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192167_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the service is bound and holds a list matching this one, whatever its playback
     * state; the handlers use it to choose between acting on the service and changing only the
     * local list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * False for a missing cache service or an empty uri; otherwise true only when a file exists at
     * the path the cache service gives for that uri.
     */
    private static boolean isCachedFile(Radio192167 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Looks the view up on first use and keeps it; if the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is stored in statusText even when no view exists, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String message) {
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service plays this list; in
     * any other case play is shown, so another screen's playback leaves this screen offering play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playlistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playlistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the time visible, as the blinker may stop in its hidden phase; without a time view it
     * does nothing, not even stopping the timer.
     */
    private void stopBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Looks the seek bar up again, since onStop clears it, then zeroes bar and time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages; saveTrackAsSound
     * receives only those three constants, and any other value throws.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Recolors the play, pause and stop icons and the title and time texts; -1 asks for the
     * toolbar theme's colors, any other value is used as the tint.
     */
    private void applyThemeColors(int toolbarColor) {
        // With -1 the text color of the toolbar theme is used; if that attribute does not resolve,
        // themeColor keeps its previous value.
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.themeColor = toolbarColor;
        }
        // Accent starts as the main tint and is replaced by the toolbar theme's accent whenever
        // the attribute resolves.
        this.themeAccentColor = this.themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the local list and the shared AudioActivity
     * preferences under REPEAT_MODE; commit writes at once. A null or empty message changes the
     * mode silently, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets shuffle on the local list and writes it straight into the service's playlist object
     * rather than through a service call, then stores it under PLAYLIST_MODE; the toast rule
     * matches setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses a single Toast, so quick toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist playlist) {
        // A missing service or list makes this a no-op; a service without a list receives the new
        // one directly.
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds this very object, only the playback state is
                // copied below.
                if (!current.isSameObject(this.playlist)) {
                    // A different list that does not match means the service plays something else;
                    // returning leaves it untouched.
                    if (!current.matches(playlist)) {
                        return;
                    }
                    // Carries the service's current track over: its index is kept if it still
                    // points at the service's current item; otherwise the item is looked up in the
                    // new list, first as an item and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so savePlaylistState records the
                // real state.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and shows the spinner; the
     * reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192167_PlaylistManager.class);
        // The placeholder list set as the manager's current playlist carries path, source and
        // modes, while the intent names the resource arrays for files, titles, descriptions and
        // types.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192167/radio_playlist_687175_236164_192167";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192167_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192167_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192167_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192167_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192167_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192167_playlist.json");
        // The manager is asked to save after expanding; the EXPANDED handler therefore does no
        // save of its own.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the list reaches the manager through its static
     * current playlist, set just before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.action.SAVE", null, this,
                Radio192167_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192167_playlist.json");
        Radio192167_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start so a late menu does not show the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes position the current index, then asks the service to play that track with this
     * screen's list.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, not the list; without an adapter, an item at that
        // position, or a service, only the list index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying rewrite the title, since it sets the
            // title only while this field is null.
            this.trackTitleView = null;
            // After onStop the service reference can remain while unbound; binding with the same
            // play intent reconnects, and onServiceConnected then refreshes the screen.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Shuffle mode comes from the local list first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then
     * restores the saved scroll position.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio192167));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                // listIndex is the first fully visible row stored by savePlaylistState, or 0 when
                // nothing was stored.
                int listIndex = savedPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsTrackRefresh && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Starts the first track when the service is stopped, or when it is paused on
                // another list; a paused service on this same list keeps its place.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                this.needsTrackRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row plus the list's playback state and current index in this
     * activity's private preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor editor = savedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis along; the reply arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromStorage(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.action.LOAD", null, this,
                Radio192167_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192167_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is read only while the dialog is on screen; otherwise no
        // TrackInfoScrollY entry is written and a restore reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192167_activity_title);
        // The radio controls layout is swapped into the stub; if inflation yields nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once here and kept; updatePlayButtons relies on these cached views.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled once; later calls keep the stored value.
        if (this.fallbackColor == -1) {
            this.fallbackColor = StationInfo.getIndex(this);
        }
        boolean restoredState;
        // Restores dialog and lookup state, the title and the menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoredState is true when a lookup was pending or the info dialog was showing.
            if (this.pendingTrackItem != null) {
                restoredState = true;
            } else {
                restoredState = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }
        // needsTrackRefresh starts cleared on each create.
        this.needsTrackRefresh = false;
        // When the manager is idle this screen chooses how to get its list; when it is already
        // loading or expanding, its reply broadcast delivers the list.
        if (!Radio192167_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192167_track_types, R.array.Radio192167_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS as the age limit, while a
                // restart with the info dialog up or a lookup pending passes 0.
                loadPlaylistFromStorage(!this.showingTrackInfo && !restoredState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expanding is built from the resource arrays on the spot,
                // with the same path, source and modes as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192167/radio_playlist_687175_236164_192167";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio192167_track_files,
                        R.array.Radio192167_track_titles, R.array.Radio192167_track_descriptions,
                        R.array.Radio192167_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh create the expandable and refresh flags are recomputed; after rotation
            // the saved values stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192167_track_types, R.array.Radio192167_track_files);
            }
            // An expand still running when the screen is recreated keeps its spinner.
            if (Radio192167_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            this.lastRotation = display.getRotation();
        }
        // First tint from the theme; onToolbarSwatchReady may repaint with the swatch colors
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request 50 is the return from the system write-settings page opened by
        // requestWriteSettingsThenSave.
        if (request == 50) {
            if (canWriteSettings()) {
                // With the setting now granted, the save moves on to the storage permission step
                // using the stored code and position; refusal clears both.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionThenSave(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4. Here pendingTrackIndex holds
        // the track position saved before the prompt. A result of 0 is a granted permission, and
        // an empty result array, as on an interrupted request, is treated as a refusal. The
        // pending values are cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Below API 23 there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair and explains why the system write-settings page is needed before a
     * sound can be set.
     */
    private void requestWriteSettingsThenSave(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio192167.this.pendingRequestCode = -1;
                        Radio192167.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package; its result comes back as
                        // request 50 in onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        Radio192167.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio192167.this.pendingRequestCode = -1;
                        Radio192167.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio192167.this.pendingRequestCode = -1;
                Radio192167.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the sound-save chain: saves at once when storage writing is already granted,
     * otherwise asks for it, showing a rationale dialog first when the platform suggests one.
     */
    private void requestStoragePermissionThenSave(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio192167.this.pendingRequestCode = -1;
                                Radio192167.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio192167.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio192167.this.pendingRequestCode);
                                break;
                            default:
                                Radio192167.this.pendingRequestCode = -1;
                                Radio192167.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio192167.this.pendingRequestCode = -1;
                        Radio192167.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so the system prompt opens directly with the same request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: the matching sound type is saved at once and the pending pair
            // cleared.
            switch (requestCode) {
                case 1:
                    saveTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share onOk, which tells them apart by its which argument; a back press or
     * outside touch goes to onCancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Checks storage, list, index, stream type and phone support in turn, toasting the first
     * failure, and otherwise hands the item to SetRingtoneService.
     */
    private void saveTrackAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state of usable external
        // storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An invalid index yields no item and the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder for locating local
                        // files and the ringtone type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device with no TelephonyManager is treated as having phone support; only a reported
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Shown as an always-visible share action with its own icon, or removed entirely.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner request that arrived
        // before the menu existed is carried out now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service's now-playing text and item uri when it has a
                // track, otherwise from the list's current item; with neither it names the
                // station.
                String statusText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    statusText = describeNowPlaying(this.playlist.getCurrentItem());
                }
                // An empty status falls back to listening_to around the station name from
                // StationInfo.
                String shareText = statusText.length() == 0
                        ? getString(R.string.listening_to, StationInfo.getName(this, this.fallbackColor)) : statusText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop goes to the service as an intent; without a bound service the item is still
                // reported handled.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items report false so the base class also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a list exists; otherwise the base class
                // receives them.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Reports that there is no current track, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service, then starts the list's current track.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts from the list's current index, or 0 when there is no list.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the local
                // cursor moves and the list redraws, with no playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast saying which is now on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode currentMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, state and current track are written each time the screen loses focus.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh here: a list left expanded is expanded again, and a saved
        // one is reloaded if no older than a day.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192167_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor already binding; the START intent with player type 3
        // creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already held, pairing with onStop, which
        // unregisters and nulls them.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192167.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Fills title, time and buttons from a service already bound; on a first start the
        // connection callback does this instead.
        updateNowPlaying();
    }

    /**
     * Refreshes title, time, progress loop and buttons, but only when the service plays this
     * screen's list.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is set only when the view has not been cached, which is the case after
                // playTrackAt or onStop clear it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one progress loop queued on the time
                    // view.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // A service without a track shows 0:00.
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are written to file on stop unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio192167_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // serviceBinding is reset too, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Cleared so the next updateNowPlaying rewrites the title and resetProgress finds the seek
        // bar again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Fills dialog 2 with the stored track info texts, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Rows are filled only while the info dialog is meant to show and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows the no-title text rather than a blank line.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional row shows its heading, divider and text together only when its
                // value is non-empty and hides all three otherwise; album, year, shoutcast and
                // description repeat the pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out, so the saved scroll
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio192167.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 looks up info for pendingTrackItem: streams through StreamInfoTask, local
            // assets through AssetInfoTask, other files through RemoteInfoTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A stream whose uri equals lastBadHtml skips the network and shows info from
                    // the item alone.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                if (result == null) {
                                    // A null result records the uri, so the next request for this
                                    // stream goes straight to the item-only view.
                                    Radio192167.this.lastBadHtml = item.uri;
                                }
                                Radio192167.this.showTrackInfo(item, result);
                            }

                            /**
                             * Only codes -3 and -1 keep the returned page text (as
                             * TrackStreamListener.3 does); every failure closes the loading dialog
                             * with a toast (as TrackInfoErrorToast).
                             */
                            @Override
                            public void onError(String html, int errorCode) {
                                switch (errorCode) {
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    Radio192167.this.lastBadHtml = html;
                                    break;
                                default:
                                    break;
                                }
                                if (Radio192167.this.handler != null) {
                                    Radio192167.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio192167.this.removeDialog(3);
                                            Toast.makeText(Radio192167.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // The item-only view still opens dialog 2 through showTrackInfo.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener localTaskCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Clearing the task and item first means a later cancel of the
                            // progress dialog finds nothing to cancel.
                            Radio192167.this.trackInfoTask = null;
                            Radio192167.this.pendingTrackItem = null;
                            if (Radio192167.this.handler != null) {
                                // Dialog and field work is posted to the main thread through
                                // handler.
                                Radio192167.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192167.this.removeDialog(3);
                                        if (info != null) {
                                            Radio192167.this.trackInfoTitle = info.title;
                                            Radio192167.this.trackInfoArtist = info.artist;
                                            Radio192167.this.trackInfoAlbum = info.album;
                                            Radio192167.this.trackInfoYear = info.year;
                                        } else {
                                            // Without file info the item's own title is used and
                                            // artist, album and year stay empty.
                                            Radio192167.this.trackInfoTitle = item.title;
                                            Radio192167.this.trackInfoArtist = "";
                                            Radio192167.this.trackInfoAlbum = "";
                                            Radio192167.this.trackInfoYear = "";
                                        }
                                        Radio192167.this.trackInfoShoutcast = "";
                                        // The description always comes from the playlist item, not
                                        // from the file.
                                        Radio192167.this.trackInfoDescription = item.description;
                                        Radio192167.this.trackInfoScrollY = 0;
                                        Radio192167.this.showingTrackInfo = true;
                                        Radio192167.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localTaskCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (this.playlist != null ? this.playlist.folder : null);
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192167.this.removeDialog(3);
                                        Toast.makeText(Radio192167.this, R.string.file_is_unreachable, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(localTaskCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, the progress dialog is simply removed.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio192167.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog
                // shows.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface v, int whichButton) {
                        // Closing the dialog by OK or cancel clears the flag, so saved state no
                        // longer reopens it.
                        Radio192167.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        Radio192167.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // An indeterminate spinner stays up until the lookup removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling stops the running lookup and removes the dialog; with no task
                        // running nothing more happens.
                        if (Radio192167.this.trackInfoTask != null) {
                            Radio192167.this.trackInfoTask.cancel(true);
                            Radio192167.this.trackInfoTask = null;
                            Radio192167.this.pendingTrackItem = null;
                            Radio192167.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri returns false, so it is
     * treated like a known failure.
     */
    private boolean isDifferentFromLastHtml(String streamUri) {
        return streamUri != null && !streamUri.equals(this.lastBadHtml);
    }

    /**
     * Turns a stream lookup result into the info dialog texts on the main thread and shows dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio192167.this.removeDialog(3);
                    // TrackResult.empty() is compared by identity, so only that shared instance
                    // counts as empty.
                    if (result != null && result != TrackResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song title "Song" give "Radio X",
                            // two line separators, then "Song"; an empty song title leaves just
                            // "Radio X".
                            Radio192167.this.trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            Radio192167.this.trackInfoTitle = item.title;
                        }
                        // The shoutcast block lists online or offline (status other than 0 means
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        Radio192167.this.trackInfoShoutcast = new StringBuilder()
                                .append(result.status != 0 ? Radio192167.this.getString(R.string.metadata_status_online)
                                        : Radio192167.this.getString(R.string.metadata_status_offline)).append(sep)
                                .append(Radio192167.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sep)
                                .append(Radio192167.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))).append(sep)
                                .append(Radio192167.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))).append(sep)
                                .append(Radio192167.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                                .toString();
                    } else {
                        Radio192167.this.trackInfoTitle = item.title;
                        Radio192167.this.trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those rows are hidden.
                    Radio192167.this.trackInfoArtist = "";
                    Radio192167.this.trackInfoAlbum = "";
                    Radio192167.this.trackInfoYear = "";
                    Radio192167.this.trackInfoDescription = item.description;
                    Radio192167.this.trackInfoScrollY = 0;
                    Radio192167.this.showingTrackInfo = true;
                    Radio192167.this.showDialog(2);
                    Radio192167.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid position; an index outside the list gives a menu with
        // no entries.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id picks the action and the item id carries the track position, which
                // onContextItemSelected reads back as its index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone support, matching the check in saveTrackAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuPosition = menuItem.getItemId();
        // An item id of -1 carries no position and goes to the base class.
        if (menuPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound entries first need the write-settings grant; with it, the storage step runs
            // directly, without it, the user is sent to the system page first.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The arguments are (request code, track position). The position goes
                        // through pendingTrackIndex, and saveTrackAsSound later reads it as the
                        // track index.
                        requestStoragePermissionThenSave(1, menuPosition);
                        break;
                    }
                    requestWriteSettingsThenSave(1, menuPosition);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSave(2, menuPosition);
                        break;
                    }
                    requestWriteSettingsThenSave(2, menuPosition);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSave(3, menuPosition);
                        break;
                    }
                    requestWriteSettingsThenSave(3, menuPosition);
                }
                break;
            case 4:
                // Shares the chosen item's description text, falling back to the station name,
                // with toasts for a missing item or list.
                if (this.shareEnabled) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            String statusText = describeNowPlaying(audioItem);
                            String shareText = statusText.length() == 0
                                    ? getString(R.string.listening_to, StationInfo.getName(this, this.fallbackColor)) : statusText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Opens the progress dialog, whose onPrepareDialog starts the lookup for this
                // item.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(menuPosition);
                    if (item != null) {
                        item.kind.isStream();
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuPosition);
                    // Downloads with autoplay, through the bound cache service or else by a
                    // DOWNLOAD intent to AudioCacheService; streams and non-downloadable items are
                    // ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        // Same as group 11 but without autoplay.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start playback of the chosen track.
                playTrackAt(menuPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(menuPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service plays this list and the chosen row is its
                // current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList;
                    // For the current track of the service's list playback is also reset; for any
                    // row the saved progress goes to 0 when the cache service is bound, and the
                    // list redraws.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(menuPosition), 0);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(menuPosition), 0);
                        refreshList = true;
                    } else {
                        refreshList = false;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound cache service, or else by a
                        // DELETE intent to AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int buttonColor) {
        // A backgroundColor of -1 leaves the controls bar as it was; the button color is applied
        // either way, where -1 falls back to the theme colors.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(buttonColor);
    }
}
