/*
 * Plays a radio playlist in an activity: a RecyclerView lists the tracks, a bound AudioService
 * does the playback, and broadcast receivers copy the service's state, position and now-playing
 * text into the play, pause and stop buttons, the time label and the title. The playlist is either
 * built straight from string-array resources or loaded, expanded and saved through the
 * Radio192105_PlaylistManager service, whose broadcasts replace the field playlist and hand it to
 * the audio service. The audio service is bound and the receivers registered in onStart, and all
 * are released in onStop, so the controls only follow playback while the activity is visible. Row
 * context menus add track-info dialogs, sharing, cache actions, and ringtone, notification or
 * alarm sounds, which first need the write-settings and storage permissions.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row listener, so
 * PlaylistAdapter calls back into onTrackSelected for taps and onCreateTrackContextMenu for long
 * presses.
 */
public class Radio192105 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of the activity; only isParentReachable
     * uses it, always with the key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_DOWNLOADING is shown
     * while track info is fetched and is removed just before DIALOG_TRACK_INFO opens with the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING = 3;

    /**
     * Opened on the cache service as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Radio192105_cache.dat";
    /**
     * The same file name goes to the playlist manager for LOAD, EXPAND and SAVE, so all three work
     * on one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192105_playlist.json";

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the value kept in
     * pendingRequestCode, so a permission result can be mapped back to the ringtone type the user
     * picked.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell that screen's return apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day: 24 * 60 * 60 * 1000 = 86400000 milliseconds, sent to the manager as
     * MAX_AGE_MILLISECS on a normal load.
     */
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Sent as the max age instead of one day when onCreate restores a track-info dialog that was
     * open or still loading.
     */
    private static final long SAVED_PLAYLIST_REFRESH_MILLISECS_ALWAYS = 0L;
    
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and its comparison
     * with the no_track string decides whether stop events blank the title.
     */
    private String statusText;
    
    /**
     * Set when the service connects and cleared in onDestroy; almost every handler checks it for
     * null, since UI events can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between connect and disconnect of the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a running sync stops at its next loop check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view's position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved across recreation and applied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the info dialog's text. They are filled before
     * showDialog(DIALOG_TRACK_INFO), copied into the views by onPrepareDialog, and saved in the
     * Bundle so a rotation reopens the dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * lookup finishes or is cancelled, and it is saved as a parcelable so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * URI of the last stream whose lookup came back empty; hasNewHtml compares against it to skip
     * a repeat lookup. Volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Decided in onCreate from the track resources. When true, the playlist comes from the manager
     * service, onRestart reloads it, and onStop saves it to file.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. While true, both onServiceConnected and refreshPlaylistView start the
     * first track, and each clears it afterwards.
     */
    private boolean refreshOnRestart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshSpin and stopRefreshSpin
     * animate it only when it exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spin requested while refreshMenuItem was still null, so onCreateOptionsMenu can
     * start it once the item exists; saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; both of the dialog's close paths clear it, and onCreate
     * reads the saved value to choose the playlist max age.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the playlist. It is replaced by manager broadcasts, or by the
     * service's own object when the two match, so the list and the player share one current index.
     */
    private Playlist playlist;
    private CacheListener savedState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from StationInfo, and sharing uses it to look
     * up the station name.
     */
    int themeIndex = -1;
    /**
     * Request code of the ringtone action waiting on a permission, or -1. It is always set
     * together with pendingPosition before a prompt and reset together after any outcome, so a
     * late callback never acts on an old choice.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the chosen track; the ringtone type comes from pendingRequestCode.
     */
    private int pendingPosition = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Defaults until applyThemeColors replaces them during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only inside onServiceConnected, while serviceStarted is set as
     * soon as a bind is requested; onStart checks both, so a bind still in flight is not requested
     * again. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Gate both the context-menu entries and their handling; ringtone, notification and alarm
     * start off and share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; the tick sets visibility from the old value and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; lookup callbacks use it
     * to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. On connect it adopts or seeds the service's playlist and
     * refreshes the controls; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance comes from the binder's serviceReference, which is why the code
            // below still checks audioService for null.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // onStop stops the blink timer, so on reconnect a paused player on this playlist needs
            // its blinking time label restarted.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without autoplay, so connecting never starts
                // audio on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshOnRestart) {
                    playTrackAt(0);
                    refreshOnRestart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            // Opens the cache file right after connecting, before any cache lookups are made.
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            savedState = null;
        }
    };

    /**
     * Blinks the time label while playback is paused: start() is called on the Paused state, and
     * stop() is called on Stopped, Preparing, Playing and in onStop, each time leaving the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
       new Runnable() {
           @Override
           public void run() {
               if (currentTimeView != null) {
                   if (blinkVisible) {
                       currentTimeView.setVisibility(View.VISIBLE);
                   } else {
                       currentTimeView.setVisibility(View.INVISIBLE);
                   }

                   blinkVisible = blinkVisible ? false : true;
               }
           }
       }
    );

    /**
     * Polls the service once per second: it writes the position into the seek bar when there is
     * one and into the time label, then reposts itself only while the service is playing, so
     * pausing or stopping ends the loop. onStop removes it from both views it may be posted on.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formattedCurrentTime = TimeFormatter.format(position);
                        setTimeText(formattedCurrentTime);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {

                    // Without a seek bar only the time label is updated, and the repost goes
                    // through the label instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String formattedCurrentTime = TimeFormatter.format(position);
                        setTimeText(formattedCurrentTime);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced. The service is updated
                // only if it exists and holds no playlist or a matching one, so a result never
                // takes over another playlist the service is playing.
                boolean needToUpdateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needToUpdateService = false;
                }

                // The repeat and shuffle modes are read from the old playlist and copied onto the
                // loaded one, so a reload keeps the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192105_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service mapping runs first so the new playlist's current
                    // index points at the playing track before the list is rebound and the
                    // playlist is written to file.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistToFile();
                    
                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    
                    // A freshly loaded playlist that matches a paused service restarts the
                    // blinking time label.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToUpdateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needToUpdateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192105_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Unlike LOADED, the expanded playlist is not saved here; the EXPAND request
                    // itself asks the manager to save after expanding.
                    refreshPlaylistView();

                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, even when no playlist came
                // back.
                stopRefreshSpin();
            } else if (!"com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch(statusEnum) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Follows the audio service's broadcasts. Each one is ignored unless the service is playing
     * this activity's playlist, so playback started elsewhere never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist = isServicePlayingPlaylist();

            if (isPlayingPlaylist) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    // playerType is read with a default of 0.
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                    switch(stateEnum) {
                        case Stopped: {
                            // onStop sets seekBar to null, so it is looked up again before being
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop blanks the title, unless the title already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                        // Paused shows the play button and blinks the time label to mark the
                        // frozen position.
                        case Paused: {
                            updatePlayButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        // Preparing shows the pause button and resets progress to 0:00 while the
                        // new track loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            break;
                        }

                        case Playing: {
                            // updatePlaybackUi restarts the one-second progress polling for the
                            // playing track.
                            updatePlaybackUi();
                            updatePlayButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        default:
                            break;
                    }

                    // After any state change every row is redrawn, so per-row state indicators
                    // follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String formattedCurrentTime = TimeFormatter.format(seekPosition);
                        setTimeText(formattedCurrentTime);
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        String formattedCurrentTime = TimeFormatter.format(seekPosition);
                        setTimeText(formattedCurrentTime);
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped becomes "", unless the title currently shows
                    // no_track. Example: stopped, title "Song A", text "Song B": the title becomes
                    // empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a broadcast without a message
                    // changes nothing.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the playlist and
     * the live player, and redraws the list when any record changed. onStop cancels it, and both
     * loops check isCancelled on each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192105 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Single-element array used as a mutable flag for whether any cache record changed.
            final boolean[] changed = new boolean[] {false};
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean verifyDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against each item in place of the service's current item.
                    boolean servicePlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playerItem = servicePlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean itemIsSelectedItem = item.isSameAs(playerItem);
                            
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded keeps that mark only when cache
                                // checking is enabled and the file exists under the cache path;
                                // otherwise the mark is cleared. Example: with the cache setting
                                // off, every downloaded mark is cleared.
                                if (cacheItem.downloaded && !(verifyDownloads && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed[0] = true;
                                }

                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // With auto-download on, queued entries are requested again, but
                                // only for downloadable items that are not streams.
                                if (downloadQueued && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheState.PLAYING ||
                                           cacheItemStatus == CacheItem.CacheState.STREAMING)
                                {
                                    if (!servicePlayingPlaylist || !itemIsSelectedItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed[0] = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves its record unchanged.
                            if (servicePlayingPlaylist && itemIsSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    
                                    if (streaming) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed[0] = true;                                
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed[0] = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed[0] = true;
                                }
                            }
                        }
                    }
                } else {
                    //Without the audio service only the "downloaded" state is checked
                    int playlistSize = activity.playlist.size();
                    
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(verifyDownloads && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed[0] = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(changed[0]);
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            
            // The list is redrawn only when the task finished uncancelled and at least one record
            // changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio192105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, then sends the play action
                    // with the playlist's current index, or 0 when there is no playlist;
                    // PLAYER_TYPE carries the same value 3 set on the field.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous goes to the player; otherwise only
                // the playlist's current index moves and the rows redraw, and no audio starts.
                if (isServicePlayingPlaylist()) {
                    final Intent service = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, and advances with reason MANUAL when the service is on
                // another playlist.
                if (isServicePlayingPlaylist()) {
                    final Intent service = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        final int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: {
                    // Sound actions first need write-settings access; without it the system screen
                    // is opened, and the choice resumes from onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(position);
                            if (trackInfo != null) {
                                String textBody = buildTrackText(trackInfo);
                                // When the built text is empty, the station name from StationInfo
                                // is shared instead.
                                if (textBody.length() == 0) {
                                    textBody = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.kind.isStream();
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads pendingItem to choose and start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_DOWNLOADING);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable non-stream items are fetched. Without a cache service
                    // connection, the request goes to AudioCacheService as a DOWNLOAD intent with
                    // the URI and AUTOPLAY set to true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case 12: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            // Same as group 11, but without playback after the download:
                            // requestDownload gets false, and the intent carries AUTOPLAY false.
                            Intent downloadIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs a live cache service connection; without one, nothing
                    // happens.
                    if (playlist == null || audioCacheService == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }

                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    // Pause is sent only when the row is the current track of the playlist the
                    // service is playing; a tap on any other row does nothing.
                    if (!isSamePlaylist || !playlist.isCurrent(position)) {
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                    break;
                }

                case 17: {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    // Stop uses the same guard as pause.
                    if (!isSamePlaylist || !playlist.isCurrent(position)) {
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                    break;
                }

                case 18: {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean handledRefresh = false;

                    // On the current track of the service's playlist, playback is reset and the
                    // cached progress is zeroed. For any other row, only the cached progress is
                    // zeroed, and only when the cache service is connected. Rows redraw only if
                    // something was reset.
                    if (isSamePlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handledRefresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            handledRefresh = true;
                        }
                    }

                    if (handledRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }
                    String uri = audioItem.uri;

                    // Deletion goes straight to the connected cache service, or else as a DELETE
                    // intent carrying the URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(uri);
                    } else {
                        Intent deleteIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", uri);
                        startService(deleteIntent);
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192105_activity_title);

        // Inflates the radio controls into the stub. NO_ID makes the inflated layout keep its own
        // root id, and the stub is hidden when inflation returns nothing.
        final ViewStub topView = (ViewStub) findViewById(R.id.music_controls);
        if (topView != null) {
            topView.setLayoutResource(R.layout.radio_controls);
            topView.setInflatedId(View.NO_ID);
            if (topView.inflate() == null) {
                topView.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayButtons and the receivers can toggle them
        // without repeated lookups.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needSave = false;
        boolean gettingTrackInfo = false;

        if (themeIndex == -1) {
            themeIndex = StationInfo.getIndex(this);
        }

        // Restores the dialog and title state, and the refresh flags, saved by onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            // needSave is true when the info dialog was open or its lookup was pending, which
            // selects the zero max age below.
            needSave = showingTrackInfo || gettingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnRestart = false;
        // When the manager is idle, the activity decides how to get its playlist. When it is busy
        // loading or expanding, for example after a rotation, the activity waits for its
        // broadcast, recomputes the flags only on a fresh start, and resumes the spinner if an
        // expansion is running.
        if (!Radio192105_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio192105_track_types,
                R.array.Radio192105_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog asks for a file at most 86400000 ms old; a
                // restored info dialog asks with max age 0.
                loadPlaylistWithMaxAge(showingTrackInfo || needSave ?
                    SAVED_PLAYLIST_REFRESH_MILLISECS_ALWAYS : SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                //A playlist that is not expandable is built directly from the resources
                Playlist.PlaylistExpander pe =
                    new Playlist.PlaylistExpander(this);
                    pe.path = "Radio192105/radio_playlist_687175_236164_192105";
                    pe = pe.withResources(this,
                        R.array.Radio192105_track_files,
                        R.array.Radio192105_track_titles,
                        R.array.Radio192105_track_descriptions,
                        R.array.Radio192105_track_types
                    );
                    pe.source = Playlist.PlaylistSource.AUTOMATIC;
                    pe.shuffleMode = getPlaylistMode();
                    pe.repeatMode = Playlist.RepeatMode.OFF;
                    pe.className = this.getClass().getName();
                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192105_track_types,
                    R.array.Radio192105_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Radio192105_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // Both OK and cancel clear the flag, so a later rotation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();

                return dialog;
            }

            case DIALOG_DOWNLOADING: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running lookup and clears pendingItem, so it is not saved
                // and restarted. Removing the dialog makes the next showDialog rebuild it and run
                // onPrepareDialog again. All of this happens only while a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOADING);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon when enabled, and removed from the
        // menu otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A spin requested before the menu existed is
        // started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled and the pending item and service reference dropped, so late
        // callbacks find nothing to act on.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // hold marks the item as handled here. The shuffle items never set it, so they also reach
        // the superclass; the repeat items count as handled only when a playlist exists.
        boolean hold = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hold = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hold = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hold = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast, whatever the player state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                hold = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                hold = true;

                break;
            }

            case R.id.share: {
                String textBody = "";

                // Sharing prefers the service's now-playing text, followed by the URI when the
                // item shows it. Without a loaded track it uses the playlist's current item, and
                // as a last resort the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        textBody = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (textBody.length() > 0) {
                            textBody += " ";
                        }
                        textBody += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int selectedIndex = playlist.getCurrentIndex();
                        if (selectedIndex != -1) {
                            textBody = buildTrackText(playlist.getCurrentItem());
                        }
                    }
                }

                if (textBody.length() == 0) {
                    textBody = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                startActivity(sendIntent);

                hold = true;

                break;
            }

            case R.id.refresh: {
                // The scroll position and player state are saved before the playlist is rebuilt,
                // so refreshPlaylistView can scroll back to the same row.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                hold = true;

                break;
            }
        }

        return hold || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are stored on every pause, so they survive the process
        // being stopped.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. For artist, album, year, stream details
        // and description, the heading, divider line and text are all hidden when the value is
        // null or empty, and shown with the text when it is not.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout has nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_DOWNLOADING) {
            // A local copy is captured by the callbacks below, because the field is cleared before
            // they finish.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Streams are looked up only if this URI has not already failed; a known failure
                // shows the info dialog at once with an empty result.
                if (pendingItem.kind.isStream()) {
                    if (hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        StreamInfoTask task =
                            new StreamInfoTask(
                                new StreamInfoTask.ResultListener() {
                                    @Override
                                    public void onResult(final TrackResult result) {
                                        // An empty or null result marks this URI as failed, so the
                                        // next request for it skips the network lookup.
                                        if (result == null || result == TrackResult.empty()) {
                                            lastBadHtml = pendingItem.uri;
                                        }
                                        showTrackInfo(pendingItem, result);
                                    }

                                    @Override
                                    public void onError(final String html, final int errorCode) {
                                        // Every failed lookup closes the progress dialog with a
                                        // toast; the empty result that follows opens the info
                                        // dialog.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_DOWNLOADING);
                                                Toast.makeText(Radio192105.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            );

                        loadTask = task;
                        task.execute(new String[] {pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;

                    TrackInfoListener listener = new TrackInfoListener()  {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Closes the progress dialog and opens the info dialog only after the
                            // track fields are filled in.
                            loadTask = null;
                            Radio192105.this.pendingItem = null;
                            removeDialog(DIALOG_DOWNLOADING);
                            trackInfoTitle = pendingItem.title;
                            // With no info, artist, album and year are set to empty strings, so
                            // the dialog never shows values left over from the previous track.
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Local assets are read through an AssetFileDescriptor, and the path is
                    // prefixed with the playlist folder. Example: folder "music" and URI "a.mp3"
                    // give "music/a.mp3".
                    if (pendingItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;

                        try {
                            String assetUri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException io) {
                            io.printStackTrace();
                            loadTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_DOWNLOADING);                                        
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are looked up remotely by URI, reporting back
                        // through the same listener.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        loadTask = remoteTask;
                        remoteTask.execute(new String[] {pendingItem.uri});
                    }
                }
            } else {
                // With no pending item, as after a cancelled lookup was restored, the progress
                // dialog is simply dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_DOWNLOADING);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // The request code is the pending REQUEST_* value, and pendingPosition holds the
        // playlist position. The pending pair is cleared after any result, granted or not.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // Only the first result is checked, since each request asks for the single storage
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // With an expandable playlist, the manager's last status is read again. EXPANDED triggers
        // another expansion, SAVED reloads the file with the one-day limit, and any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        Object savedInstance = super.onRetainCustomNonConfigurationInstance();

        return savedInstance;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Stored under the same "LastBad7Html" key that onCreate reads, so a failed URI stays
        // remembered across rotation.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // key is absent, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    int trackInfoScrollY = sv.getScrollY();
                    this.trackInfoScrollY = trackInfoScrollY;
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is re-read on each start, so a change made elsewhere takes effect when the
        // activity returns.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // BIND_AUTO_CREATE creates the service if needed. The START intent carries PLAYER_TYPE 3,
        // matching the value this activity gives the service's playerType everywhere.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them all, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually the service is not bound yet and this does nothing; onServiceConnected runs the
        // same refresh once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is written on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio192105_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing the cached views forces fresh lookups. Because updatePlaybackUi reloads the
        // title only when trackTitleView is null, this also makes the next connect re-read the
        // now-playing text.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 means no swatch color, and the controls keep their current
        // background; the text color is applied either way.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity always uses the audio_main layout, which holds the music_controls stub and
        // the recycler inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the sharing text as title, then artist, album and year in parentheses joined by ", ",
     * then the URI when the item shows it. All of it is wrapped in the listening_to string.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildTrackText(AudioItem trackInfo) {
        String trackText = "";

        if (trackInfo != null) {
            trackText = trackInfo.title;

            if (trackText != null && trackText.length() > 0) {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    trackText += " (";
                    if (haveArtist) {
                        trackText += artist;

                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackText += album;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }

                if (trackInfo.showsUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += trackInfo.uri;
                }
            } else {
                // Without a title, only the URI is used, or an empty string when there is no URI.
                String location = trackInfo.uri;

                if (location != null && location.length() > 0) {
                    trackText = trackInfo.uri;
                } else {
                    trackText = "";
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }
    
    /**
     * Asks the manager to load the saved playlist file no older than maxAge; the result comes back
     * through PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.LOAD",
            null, this, Radio192105_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows stream info: the pending state is cleared at once, and the dialog work is posted to
     * the handler, so it runs on the UI thread even when called from a lookup callback.
     */
    private void showTrackInfo(final AudioItem infoItem, final TrackResult result) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOADING);
                    
                    String lineSeparator = System.getProperty("line.separator");
                    // A real result adds the server's song title under the track title, separated
                    // by two line breaks. The stream block lists online or offline status, current
                    // and unique listeners, peak and maximum listeners, and bitrate, one per line.
                    if (result != null && result != TrackResult.empty()) {
                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = infoItem.title + lineSeparator + lineSeparator +
                                description;
                        } else {
                            trackInfoTitle = infoItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        int serverStatus = result.status;
                        // Any status other than 0 counts as online.
                        if (serverStatus != 0) {
                            builder.append(getString(R.string.metadata_status_online));
                        } else {
                            builder.append(getString(R.string.metadata_status_offline));
                        }
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        description = builder.toString();

                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so the dialog never shows values left
                    // over from a file track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(infoItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies a repeat mode to the service and to the playlist, and stores it in the shared
     * AudioActivity preferences. commit writes synchronously; the toast appears only for non-empty
     * text, so the options-menu path, which passes null, stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences theSettings =
            getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (theSettings != null) {
            SharedPreferences.Editor ed = theSettings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty, and the file at the
     * cache service's path for it exists on disk.
     */
    private boolean isCachedFile(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Sets the shuffle mode on the activity's playlist and, directly, on the service's playlist
     * object, so both stay in step even when they are different objects. It then stores the mode
     * as PLAYLIST_MODE in the shared preferences.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences theSettings =
            getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity",
                Context.MODE_PRIVATE);
        if (theSettings != null) {
            SharedPreferences.Editor ed = theSettings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the button; dismissing with back
     * goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean hasNewHtml(final String html) {
        //True unless track info for this URI already failed
        return html != null && !html.equals(lastBadHtml);
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // The pause button shows only while playing on this activity's playlist; exactly one of
        // play and pause is visible at any time.
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Final step of setting a sound. The pending pair is recorded first so asynchronous callbacks
     * can resume. Without storage permission it asks, showing the rationale first when Android
     * suggests one. With the permission granted, it starts the service for the chosen type and
     * clears the pair.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio192105.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    
    /**
     * Explains why write-settings access is needed, then opens the system screen for this package.
     * The user's return arrives in onActivityResult under REQUEST_WRITE_SETTINGS; declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Empty text is ignored. The single toast is created on first use and then only has its text
     * replaced.
     */
    private void showToast(final String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme, when that attribute resolves; any other
     * value is used as given. The accent color is derived from the same theme and defaults to the
     * text color. The play, pause and stop icons are tinted and the title and time text recolored.
     */
    private void applyThemeColors(final int overrideTextColor) {
        if (overrideTextColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            textColor = overrideTextColor;
        }
        accentColor = textColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void startSetRingtoneService(final int position,
                                         final int type) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony when the type is a ringtone. Each failure shows its own toast, and
        // only a full pass starts SetRingtoneService with the item, folder and type.
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The label is looked up lazily, since onCreate never caches it.
     */
    private void setTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the playlist's current index first. The item is then taken from the adapter, so a row
     * with no adapter item, or a missing service, plays nothing. The service receives this
     * playlist and a play action with TRACK_INDEX for the position.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent service = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                service.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
                startService(service);

                // Clearing the title view makes updatePlaybackUi re-read the now-playing text for
                // the new track.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the controls afterwards.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view cannot be found, so onSaveInstanceState still
        // saves the latest title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String chooseText = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                chooseText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                chooseText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                chooseText = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return chooseText;
    }

    private static String getEventName() {
        final String type = "Radio";

        // Always "radio_event".
        return type.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources. A base playlist with the path and modes is stored as
     * the manager's loaded playlist before the EXPAND request, which carries the four resource
     * array ids and asks the manager to save afterwards. The spinner runs until an EXPANDED or
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio192105_PlaylistManager.class);

        Playlist.PlaylistExpander pe =
            new Playlist.PlaylistExpander(this);
            pe.path = "Radio192105/radio_playlist_687175_236164_192105";
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.shuffleMode = getPlaylistMode();
            pe.repeatMode = Playlist.RepeatMode.OFF;
            pe.className = this.getClass().getName();

        Radio192105_PlaylistManager.setLoadedPlaylist(pe.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192105_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192105_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192105_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192105_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Hands a new playlist to the service. Its current index is first pointed at the track the
     * service is playing, and its playback state is copied from the player; a service holding a
     * non-matching playlist is left untouched.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service already holds the activity's own playlist object, no index
                // mapping is needed and only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    //Point the new playlist at the track the service is playing
                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the track the service is
                    // playing. Otherwise the new playlist is searched for that item, then for its
                    // URI. Example: the playing track's URI sits at row 5 of the new playlist, so
                    // index 5 becomes current.
                    if (nowPlayingIndex == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls only
            // swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio192105));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (savedPreferences != null) {
                // Scrolls back to the row saved by savePlaylistState, or to the top when nothing
                // is saved.
                int index = savedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            if (refreshOnRestart && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending restart plays the first track if the service is stopped, or paused on
                // another playlist; either way the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                refreshOnRestart = false;
            }
        }
    }

    /**
     * Returns the playlist's repeat mode, or OFF when there is no playlist or mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }

        return repeatMode;
    }

    /**
     * Returns the playlist's shuffle mode, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as in an empty list, is stored
            // as 0.
            int firstCompleteVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteVisibleRow == RecyclerView.NO_POSITION) {
                firstCompleteVisibleRow = 0;
            }

            SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (savedPreferences != null) {
                SharedPreferences.Editor ed = savedPreferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstCompleteVisibleRow);

                    if (playlist != null) {
                        // Assumes playbackState is non-null whenever a playlist exists.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches the activity's; most
     * control and broadcast handling depends on it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M, apps needed no runtime check to write system settings, so this is
        // always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Spins the refresh item by expanding its action view. If the menu item does not exist yet, it
     * only records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Refreshes the controls only when the service plays this activity's playlist. The title is
     * reloaded only when no title view is cached. The time comes from the service position, the
     * one-second polling restarts while playing, and the buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    String formattedCurrentTime = TimeFormatter.format(position);
                    setTimeText(formattedCurrentTime);
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is stored as the manager's loaded playlist, the same static slot the
     * LOADED and EXPANDED handlers read. The SAVE request then names the playlist file.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.SAVE",
            null, this, Radio192105_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192105_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
}
