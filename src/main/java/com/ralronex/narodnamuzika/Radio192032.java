/*
 * Shows one radio station's playlist and drives playback through a bound AudioService, keeping the
 * list, title, time text and play or pause buttons in step with it. onCreate either builds the
 * playlist from resource arrays or asks the Radio192032_PlaylistManager service to load or expand
 * it; PlaylistManagerReceiver then takes the finished playlist from that manager's static slot and
 * hands it to the list adapter and the service. Button taps, context items and menu items become
 * intents to the service, and AudioServiceReceiver applies the broadcasts the service sends back.
 * onStart binds the service and registers three receivers, onStop undoes all of it, so UI
 * callbacks arrive only while the screen is started. Track details come from async tasks whose
 * results fill the trackInfo fields, which onPrepareDialog copies into dialog 2 while dialog 3
 * shows progress.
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

public class Radio192032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Registered nowhere in the shown code and has an empty onReceive, so any broadcast it gets is
     * dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Background pass that brings the cache service's records for every playlist item in line with
     * disk and with the player, returning a Boolean that says whether the list must redraw. It
     * reads the activity's playlist, cacheService and audioService fields from the worker thread
     * without a lock; onStop cancels it with cancel(true).
     */
    final class CacheCheckTask extends AsyncTask
    {

        protected final Object doInBackground(Object params[])
        {
            boolean mustUpdateUI;
            // Both the playlist and the cache service are needed for any reconciling; without
            // either the pass reports nothing changed.
            if(playlist != null && cacheService != null)
            {
                // The two cache settings are read once per pass, so a change made while the loop
                // runs only takes effect on the next pass.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoStream = CacheSettings.isAutoDownloadEnabled();

                if(audioService != null)
                {
                    // matches compares content, not identity. When the service plays some other
                    // list, audioItem is AudioItem.empty(), so isSelected comes out false for
                    // every item and any PLAYING or STREAMING marks are reset to STOPPED below.
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem audioItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = playlist.size();
                    mustUpdateUI = false;
                    // isCancelled is checked before each item so a cancel(true) from onStop ends
                    // the pass between items; null entries in the playlist are skipped rather than
                    // failing the pass.
                    for(int i = 0; i < totalItems && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isSelected = item.isSameAs(audioItem);
                        // Items without a cache record skip the download and status cleanup, yet
                        // the selected item of the playing list still gets its status set in the
                        // block further down.
                        if(cacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            // A record flagged as downloaded is unflagged when keeping downloads
                            // is switched off or when the file is gone from disk. Example:
                            // keepDownloads is true but isCachedFilePresent returns false, so the
                            // inner condition is false, the negation is true and
                            // setDownloaded(uri, false) runs.
                            if(cacheItem.downloaded && !(keepDownloads && isCachedFilePresent(fromUri)))
                            {
                                cacheService.setDownloaded(fromUri, false);
                                mustUpdateUI = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED record triggers a download request
                            // only for downloadable items that are not live streams; otherwise a
                            // record still marked as playing or streaming is stopped unless it is
                            // the selected item of the list the service plays.
                            if(autoStream && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.kind.isStream())
                                {
                                    cacheService.requestDownload(item.uri, false, false);
                                }
                            } else
                            if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isSelected))
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                mustUpdateUI = true;
                            }
                        }
                        // The selected item's record follows the player: STREAMING while playing a
                        // stream, PLAYING while playing anything else, PAUSED while paused. When
                        // the player is stopped this block leaves the record alone.
                        if(isPlayingThisPlaylist && isSelected)
                        {
                            if(audioService.isPlaying())
                            {
                                if(audioService.isStreaming())
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    mustUpdateUI = true;
                                } else
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    mustUpdateUI = true;
                                }
                            } else
                            if(audioService.isPaused())
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                mustUpdateUI = true;
                            }
                        }
                    }

                } else
                {
                    // Without a bound audio service there is no current item, so only the
                    // downloaded flag is reconciled against disk.
                    int totalItems = playlist.size();
                    mustUpdateUI = false;
                    for(int i = 0; i < totalItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if(cacheService.hasItem(fromUri) && cacheService.getItem(fromUri).downloaded && !(keepDownloads && isCachedFilePresent(fromUri)))
                        {
                            cacheService.setDownloaded(fromUri, false);
                            mustUpdateUI = true;
                        }
                    }

                }
            } else
            {
                if(playlist != null)
                {
                    AudioCacheService audioCacheService = cacheService;
                }
                mustUpdateUI = false;
            }
            // The flag is boxed because the untyped AsyncTask passes results as Object;
            // onPostExecute casts it back.
            return new Boolean(mustUpdateUI);
        }

        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task, a false result or a
         * missing RecyclerView leaves the list as it is; otherwise notifyDataSetChanged rebinds
         * every row so cache and play states show.
         */
        protected final void onPostExecute(Object result)
        {
            Boolean mustUpdateUI = (Boolean)result;
            if(!isCancelled() && mustUpdateUI.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    
    /**
     * Receives the Radio192032 playlist manager's broadcasts. LOADED and EXPANDED both install the
     * manager's current playlist; NOT_LOADED falls back to expanding from resources, whose answer
     * comes back as EXPANDED or ERROR; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is also true when the service has no playlist at all, letting a
                // fresh service adopt the new list.
                boolean isAudioPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat is forced OFF for a freshly loaded list while shuffle is carried over;
                // getShuffleMode still sees the old playlist at this point, so the previous
                // shuffle setting survives the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192032_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so the new list inherits the
                    // current index and playback state, then the adapter shows it, then
                    // savePlaylist writes it back through the manager to the JSON file.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // When the service was idle or already on this station's list, it is pointed
                    // at the new playlist object so later index changes made by the service show
                    // directly in this screen's list.
                    if(isAudioPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A list that arrives while this station is paused restarts the blinking of
                    // the time text, as the Paused broadcast would.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            } else
            if("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // A load that fails sends an EXPAND request built from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR_EXPANDING answer stops.
                expandPlaylist();
            } else
            if("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same install as LOADED but without savePlaylist, because the EXPAND request
                // already asks the manager to save after expanding. The spinner stops even when no
                // playlist is available.
                boolean isAudioPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192032_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if(isAudioPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else
            if("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            } else
            if("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The status name is converted with Enum.valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING stops the spinner; other errors leave the UI as it is.
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * take no action, so the result of setting a sound is not shown on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            if("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }
	
    /**
     * Applies the audio service's broadcasts to this screen. Every broadcast is ignored unless the
     * service's playlist matches this activity's playlist, so playback of another station never
     * changes this title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
                if(isPlayingThisPlaylist())
                {
                    if("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction))
                    {
                        // valueOf throws for a state name that is not a PlaybackState constant and
                        // NullPointerException when the extra is missing.
                        String statestr = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                        intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statestr);
                        switch (state)
                        {
                            // Preparing: the title is taken from the service, pause replaces play,
                            // blinking stops with the time left visible, and the seek bar and time
                            // text return to the start.
                            case Preparing:
                            {
                                if(audioService != null)
                                {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayButtons(true);
                                if(blinkTimer != null && currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if(seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }
                                setTimeText("0:00");
                                break;
                            }
                            // Stopped: the seek bar is looked up again because onStop clears the
                            // reference. The title is blanked unless it already reads the no-track
                            // text, so that placeholder stays on screen.
                            case Stopped:
                            {
                                if(seekBar == null)
                                {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if(seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }
                                setTimeText("0:00");
                                updatePlayButtons(false);
                                if(blinkTimer != null && currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                                break;
                            }
                            // Playing: syncPlayerUi restarts the once-a-second progress loop, and
                            // blinking from an earlier pause is stopped with the time left
                            // visible.
                            case Playing:
                            {
                                syncPlayerUi();
                                updatePlayButtons(true);
                                if(blinkTimer != null && currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            // Paused: play shows again and the blink timer starts flashing the
                            // frozen time text until a later state stops it.
                            case Paused:
                            {
                                updatePlayButtons(false);
                                if(blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        // Every state change redraws all rows so per-row play indicators follow
                        // the service.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    if("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction))
                    {
                        // The position extra defaults to 0 when missing. It drives the seek bar
                        // when one is present and always updates the time text through
                        // TimeFormatter.
                        if(seekBar != null)
                        {
                            int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPos);
                            setTimeText(TimeFormatter.format(seekPos));
                        } else
                        {
                            int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                            setTimeText(TimeFormatter.format(seekPos));
                        }
                    } else
                    if("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                    {

                        // A missing or empty text shows the no-track placeholder. A real text is
                        // blanked while the service is stopped, matching the Stopped branch so a
                        // late broadcast cannot bring back a title after stopping.
                        String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                        if(nowPlayingText == null || nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(R.string.no_track);
                        } else
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                        setTrackTitle(nowPlayingText);
                    } else
                    if("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction))
                    {
                    } else
                    if("com.ralronex.narodnamuzika.broadcast.ERROR".equals(intentAction))
                    {
                        // The service's error message replaces the track title; a broadcast
                        // without a message leaves the title unchanged.
                        String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                        if(errorMessage != null)
                        {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
        }
    }

    private static boolean logEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and restored in onCreate, and compared with the no-track string to decide whether
     * to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache pass, if any; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's scroll view; captured in onSaveInstanceState and
     * reapplied when the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo or the file-tag callback
     * fills them, onPrepareDialog copies them into the views, and they survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 shows progress; null when no fetch is
     * underway. It is saved as GettingTrackInfo so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch task behind dialog 3; cancelled by dialog 3's cancel listener and by onDestroy,
     * and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream-info error callback from another thread, hence volatile. isNewBadHtml
     * compares a stream URL with it; when they are equal, dialog 3 skips the network fetch and
     * shows only the stored title and description.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes through the manager service rather than being built directly
     * from resources; it gates the reload in onRestart and the save in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. While true, track 0 starts once both the service and the list are
     * ready, from whichever of onServiceConnected or refreshTrackList sees that state, after which
     * it is cleared.
     */
    private boolean refreshOnResume;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until the options menu exists or when refresh is hidden; the
     * spinner is driven through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can start
     * it once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needsRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * equal playlist so both share one object and its index and state.
     */
    private Playlist playlist;
    private CacheListener cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate fills it from StationInfo.getIndex, and it is passed to
     * StationInfo.getName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm, as used in
     * requestSaveTrack) and track index are kept across permission prompts and the system settings
     * screen; -1 in both means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playbackType = PlayerMode.STREAM;
    /**
     * One toast is reused so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarTextColor = 0xDFFFFFFF;
    private int resolvedTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between connection and unbind; serviceStarting blocks a second bind
     * while one is pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the time-text blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding callbacks for the audio service; connection is where this screen and the service
     * agree on which playlist object to share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference object; the service field can come
            // back null, which every later use here checks for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed from the service before the playlist checks, so title, time and
            // buttons reflect playback started before this screen opened.
            syncPlayerUi();
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            // An idle service with no or an empty playlist adopts this one with autoplay off. If
            // the service already plays an equal list, this screen adopts the service's object and
            // gives it to the adapter so the highlighted row follows the service; a service
            // playing another list is left untouched.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                if(playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-start from refreshOnResume fires here when the service connects
                // after the list was ready.
                if(refreshOnResume)
                {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps pointing at the old service object
        // until onDestroy.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service opens this station's own cache data file as soon as it connects.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192032_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheStatus drops the cache listener along with the connection.
            cacheBound = false;
            cacheStatus = null;
        }

    };

    /**
     * Each tick flips the current-time text between visible and invisible, making a paused time
     * flash; stopping the timer does not restore visibility, so callers set VISIBLE themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                // Toggle for the next tick: a tick that showed the text hides it next time, and
                // one that hid it shows it.
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * Progress loop: reads the service position, shows it, and reposts itself one second later
     * while the service is playing, so it ends by itself on pause or stop. It posts on the seek
     * bar when one exists, else on the time view, and syncPlayerUi removes the pending run before
     * posting to keep a single loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar then gets -1 and the time
                    // text resets to 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses, then
     * the URI when the item asks for it. Example: title Song, artist A, no album, year 1999 gives
     * Song (A, 1999). An item without a title falls back to its URI; the result is always passed
     * through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if(item != null)
        {
            String track = item.title;
            if(track == null || track.length() <= 0)
            {
                String url = item.uri;
                // With neither title nor URI the inner text stays empty, so only the listening_to
                // wording remains.
                if(url == null || url.length() <= 0)
                {
                } else
                {
                    nowPlayingText = item.uri;
                }
            } else
            {
                nowPlayingText = track;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, and the first
                // detail present gets no leading comma.
                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasArtist)
                    {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum)
                        {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if(hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else
                    if(hasAlbum)
                    {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else
                    if(hasYear)
                    {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // The URI goes after a single space, or alone when the text is still empty.
                if(item.showsUri())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Handles a ringtone, notification or alarm request (type 1, 2 or 3) for the track at index
     * once external storage can be written. The request is stored first so permission callbacks
     * can finish it; a granted permission sets the sound at once, and any other type value just
     * clears the pending request.
     */
    private void requestSaveTrack(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android suggests explaining the request, a confirm dialog comes first; OK asks
            // for the permission with the stored type as the request code so
            // onRequestPermissionsResult knows which sound to set.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog uses this listener for both buttons, so which tells OK
                        // from Cancel; every outcome except OK drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio192032.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else
            {
                // Without a rationale the permission is requested directly; the type again becomes
                // the request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else
        {
            // Mapping used here and in onRequestPermissionsResult: 1 ringtone, 2 notification, 3
            // alarm.
            switch (type)
            {
                case 1:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the caller's maximum age
     * in milliseconds. onCreate passes 0 while a track-info dialog is showing or pending and one
     * day otherwise; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.LOAD", null, this, Radio192032_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192032_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. Fetch state is cleared right away, and the dialog work is
     * posted to the handler so it runs on the UI thread and happens after the progress dialog is
     * removed.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackinfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable(){

                public final void run()
                {
                    removeDialog(3);
                    // A null or empty result shows only the item's title and no stream statistics.
                    if(trackinfo == null || trackinfo == TrackResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // A song title from the stream goes under the station title with a blank
                        // line between, using the platform line separator.
                        String newline = System.getProperty("line.separator");
                        if(trackinfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newline + newline + trackinfo.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. The statistics block has five lines:
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from a format string.
                        String onlineStatus = trackinfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + newline + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)
                        }) + newline + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(trackinfo.peakListeners)
                        }) + newline + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(trackinfo.maxListeners)
                        }) + newline + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(trackinfo.bitrate)
                        });
                    }
                    // Stream results carry no tags, so artist, album and year are blanked to hide
                    // values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields just set
                    // into the dialog's views.
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }

            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
     * the same object, then stores the mode name under PLAYLIST_MODE. A toast shows only for a
     * non-empty message, so the menu items, which pass null, change it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before this method returns.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * editing its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener; dismissing with back or a tap outside calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service plays this station's list, play in every other case. Both buttons are looked up
     * lazily because they live in the inflated controls.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(ImageButton.GONE);
            } else
            {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else
            {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty URL; otherwise checks whether the file
     * at the path the cache service gives for that URL exists.
     */
    private boolean isCachedFilePresent(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBad7Html; a null URL gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Used when the app may not write system settings. OK opens the system page for this package
     * with request code 50, and onActivityResult resumes the stored request if the user allowed
     * it.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri packageUri = Uri.parse("package:com.ralronex.narodnamuzika");
                        writeSettingsIntent.setData(packageUri);
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the new playlist to the service, keeping the current track if the service already plays it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist; a service with no playlist
        // just receives the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds this screen's own playlist object there is no
                // index to carry over; only the playback state is copied.
                if(!servicePlaylist.isSameObject(playlist))
                {
                    // A service playing a list with different content is left on it: the method
                    // returns before setPlaylist.
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when the item at that index is still the one
                    // playing. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. Example: index 4 no longer holds the playing item,
                    // which is found at 2 in the new list, so the new list's index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which is not a valid index, so the new
                    // list keeps its own index.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the new list's rows show playing or paused
                // straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the single reused toast gets the new text and is shown
     * again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch text colour of -1 means none was found, so the colour comes from the toolbar theme
     * attribute when it resolves and stays unchanged otherwise. The resulting colour tints the
     * play, pause and stop icons and colours the title and time text.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        ImageView iv;

        if (swatchTextColor == -1)
        {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else
        {
            toolbarTextColor = swatchTextColor;
        }
        resolvedTextColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // resolvedTextColor becomes the themed accent colour, with the toolbar text colour
            // passed as its fallback.
            resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(toolbarTextColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
        {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a cellular radio. Each failure shows a long toast naming the sound type
     * where that fits; success starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = playlist;
            if(currentPlaylist != null)
            {
                AudioItem audioItem = null;
                if(currentPlaylist.isValidIndex(index))
                {
                    audioItem = currentPlaylist.getItem(index);
                }
                if(audioItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                if(audioItem.kind.isStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getSoundTypeName(ringtoneType)
                    }), Toast.LENGTH_LONG).show();
                } else
                if(!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first so the adapter can highlight the row, then hands
     * the list to the service and starts playback with the index. Nothing is sent when the adapter
     * has no item at that index or no service is bound.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the title view reference makes syncPlayerUi take the now-playing text from
            // the service again, because it only sets the title when that reference is null.
            trackTitleView = null;
            // If the service is not bound yet it is bound with the same intent; onServiceConnected
            // then refreshes the UI.
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException with the value in the message.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            default:
            {
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(ringtoneType).toString());
            }
        }
    }

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return (new StringBuilder("Radio".toLowerCase())).append("_event").toString();
    }

    /**
     * Publishes an expander holding this station's path, shuffle mode and repeat OFF through the
     * manager's static setter before starting the EXPAND request, then passes the resource arrays
     * of files, titles, descriptions and types. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192032_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192032/radio_playlist_687175_236164_192032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192032_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192032_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192032_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192032_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192032_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192032_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
     * keeps its adapter. The scroll position saved by savePlaylistState under listIndex is
     * restored, defaulting to the top.
     */
    private void refreshTrackList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192032);
                recyclerView.setAdapter(adapter);
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(refreshOnResume && playlist != null && audioService != null)
            {
                boolean isplaylistplaying;
                isplaylistplaying = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on another list; a paused service on this list is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !isplaylistplaying)
                {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible or the list is empty,
     * along with the playlist's state name and current index, in the activity's private
     * preferences. commit writes synchronously before onPause returns.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares by content through matches, so an equal playlist object held by the service counts;
     * false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no separate settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a radio when no TelephonyManager is available; PHONE_TYPE_NONE means none. Used to
     * hide the ringtone menu item and refuse ringtones.
     */
    private boolean hasCellularRadio()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        if(manager != null)
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * With the menu item present the action view is expanded and no start is pending; without it
     * the request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending start.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service plays this station's list. It sets the title only after the
     * view reference was cleared, shows the position or 0:00, restarts the one-second progress
     * loop when playing, and sets the play or pause button.
     */
    private void syncPlayerUi()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if(position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE request
     * starts, so the service saves this object; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.action.SAVE", null, this, Radio192032_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192032_playlist.json");
        Radio192032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes, such as a row that has no position, are ignored.
        if (index >= 0)
        {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The group id tells onContextItemSelected the action and the item id carries the track
        // index. Track info is always offered for an existing item; ringtone also needs a cellular
        // radio, and ringtone, notification, alarm and share each follow their flag.
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasCellularRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192032_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the classes allowed as this screen's parent come from a string array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * parentChecker is static, so one checker serves every instance of this screen.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected void onActivityResult(int requestCode, int respondeCode, Intent data)
    {
        // Code 50 comes from requestWriteSettings. If writing is now allowed, the stored request
        // resumes through requestSaveTrack; if not, it is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSaveTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, respondeCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop
     * become intents to the service; play first hands it this screen's playlist, with the current
     * index or 0 when there is no playlist. Analytics getters are called after a play request.
     */
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if(id == R.id.prev)
            {
                // When the service plays this list the service moves to the previous track;
                // otherwise only the local playlist cursor moves and the rows redraw, without
                // starting playback.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                // Same split as previous: the service skips when it plays this list, otherwise the
                // local cursor advances as a manual step.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the indicator toggles
                // between two states with a toast each time.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(id == R.id.indicator_repeat)
            {
                // Starts from the playlist's current mode, so each tap sets the next one.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id chosen in onCreateTrackContextMenu picks the action and the item id is the
     * track index; an item id of -1 or an unknown group goes to the base class. Groups 11 to 19
     * act on caching and playback for the indexed track.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
            int menuItemIndex = item.getItemId();
            if(menuItemIndex != -1)
            {
                switch (item.getGroupId())
                {
                    case 1:
                    {
                        // The flag is checked again here. If system settings are writable the
                        // storage-permission step follows, otherwise the settings permission is
                        // asked first and onActivityResult resumes the request.
                        if(ringtoneEnabled)
                        {
                            if(canWriteSettings())
                            {
                                requestSaveTrack(1, menuItemIndex);
                            } else
                            {
                                requestWriteSettings(1, menuItemIndex);
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        if(notificationEnabled)
                        {
                            if(canWriteSettings())
                            {
                                requestSaveTrack(2, menuItemIndex);
                            } else
                            {
                                requestWriteSettings(2, menuItemIndex);
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        if(alarmEnabled)
                        {
                            if(canWriteSettings())
                            {
                                requestSaveTrack(3, menuItemIndex);
                            } else
                            {
                                requestWriteSettings(3, menuItemIndex);
                            }
                        }
                        break;
                    }
                    // Shares buildNowPlayingText for the chosen track, falling back to the station
                    // name if that text is empty; a missing playlist or item only shows a toast.
                    case 4:
                    {
                        if(!shareEnabled)
                        {
                            break;
                        }
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, new Object[] {
                                            StationInfo.getName(this, accentColor)
                                    });
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                    // starts the actual fetch.
                    case 6:
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null)
                            {
                                audioItem.kind.isStream();
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                    // Only downloadable files that are not streams are cached. Groups 11 and 12
                    // differ only in the flag that the intent fallback, used when no cache service
                    // is bound, sends as AUTOPLAY: true here, false in 12.
                    case 11:
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null && audioItem.isDownloadable() && (!audioItem.kind.isStream()))
                            {
                                if(cacheService != null)
                                {
                                    cacheService.requestDownload(audioItem.uri, false, true);
                                } else
                                {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                    case 12:
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null && audioItem.isDownloadable() && (!audioItem.kind.isStream()))
                            {
                                if(cacheService != null)
                                {
                                    cacheService.requestDownload(audioItem.uri, false, false);
                                } else
                                {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    case 13:
                    {
                        if(playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    {
                        playTrack(menuItemIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 15:
                    {
                        playTrack(menuItemIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop act only when the service plays this list and the index is
                    // playable; the request goes to the service's current track, not to the
                    // indexed one.
                    case 16:
                    {
                        if(audioService != null && playlist != null)
                        {
                            boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex);
                            if(isCurrentItem)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 17:
                    {
                        if(audioService != null && playlist != null)
                        {
                            boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex);
                            if(isCurrentItem)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    // For the playing list the service resets playback and the track's cached
                    // progress goes to 0; for another list only the cached progress is reset. Rows
                    // redraw when either happened.
                    case 18:
                    {
                        if(audioService != null && playlist != null)
                        {
                            boolean cacheReset = false;
                            boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex);
                            if(isCurrentItem)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPlayback();
                                if(cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                }
                                cacheReset = true;
                            } else
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                cacheReset = true;
                            }
                            if(cacheReset)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy directly through a bound cache service, else through
                    // a DELETE intent to the same service.
                    case 19:
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if(audioItem != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else
                                {
                                    Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                    {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
            } else
            {
                handled = super.onContextItemSelected(item);
            }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, then picks how the
     * playlist arrives: requested from the manager, built here from resources, or awaited from a
     * manager that is already busy.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192032_activity_title);
        boolean needsScroll;

        ViewStub viewStub;

        // The controls stub becomes the radio_controls layout; NO_ID keeps the inflated view under
        // its own id.
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick; a layout without one of them is
        // skipped.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        // A fixed-size list lets RecyclerView skip relayout of the list itself when the data
        // changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = StationInfo.getIndex(this);
        }

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a visible info dialog sets needsScroll, which makes the
            // playlist load below ask for a maximum age of 0.
            needsScroll = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            // A spinner that was running is resumed through refreshSpinning once the menu is
            // created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            needsScroll = false;
        }
        refreshOnResume = false;
        // If the manager is not already loading or expanding, this screen starts the work;
        // otherwise the result comes by broadcast after onStart registers the receiver.
        if(!Radio192032_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192032_track_types, R.array.Radio192032_track_files);
            if(playlistExpandable)
            {
                needsRefreshAction = true;
                long maxage;
                // Example: with the info dialog open before rotation the load passes 0; on a plain
                // start it passes one day.
                if(showingTrackInfo || needsScroll)
                {
                    maxage = 0L;
                } else
                {
                    maxage = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxage);
            } else
            {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192032/radio_playlist_687175_236164_192032";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192032_track_files, R.array.Radio192032_track_titles, R.array.Radio192032_track_descriptions, R.array.Radio192032_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else
        {
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation the saved values are kept.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192032_track_types, R.array.Radio192032_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if(Radio192032_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track details, and dialog 3, the progress shown during a fetch; other
     * ids go to the base class.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;

    	switch (id) {
    	case 2:
            LayoutInflater li = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the details by OK or cancel clears showingTrackInfo, so a recreated
                    // activity does not reopen them.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

    	case 3:
    		ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	// Cancelling the progress dialog cancels a running fetch and removes the dialog so
            	// the next showDialog(3) builds it anew; with no task running nothing is cleared.
            	public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Radio192032.this.removeDialog(3);
                    }
            	}
            });

    		result = dialog;
    		break;

    	default:
    		result = super.onCreateDialog(id);
    		break;
    	}

    	return result;
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. Refresh stays
     * only for expandable playlists; its item is stored so the spinner can be driven, and a start
     * recorded before the menu existed is replayed.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running fetch is cancelled and the service reference dropped so no callback uses a
     * destroyed screen.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Menu items return true when handled here; false results fall through to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String nowPlayingText = "";
                // When the service has a track, the share text uses the service's now-playing text
                // unless it is the no-track placeholder, plus the current item's URI where the
                // item shows it. Otherwise the playlist's current item is described, and an empty
                // result falls back to the station name.
                if(audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, new Object[] {
                            track
                        });
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUri())
                    {
                        if(nowPlayingText.length() > 0)
                        {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, new Object[] {
                            StationInfo.getName(this, accentColor)
                    });
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // The scroll position is saved before expanding so refreshTrackList can restore it
            // after the new list arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Shuffle items change the mode silently and return false so the base class also
                // sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            // Repeat items act only when a playlist exists, without a toast.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else
                {
                    result = false;
                }
                break;

            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else
                {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else
                {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved whenever the screen loses focus.
     */
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog call. Dialog 2 is filled from the trackInfo fields; dialog 3 starts
     * the fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
        case 2:
            // Each section, heading, rule and text, is shown only when its field holds text, so
            // empty tags leave no blank headings.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    } else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                        {
                            // The scroll is posted so it applies after the text is laid out;
                            // applied now the view has no height to scroll in.
                            scrollview.post(new Runnable() {
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            {
                // Captured as final so the callbacks below refer to this item even if
                // pendingTrackItem changes later.
                final AudioItem audioItem = pendingTrackItem;
                if(audioItem != null)
                {
                    if(audioItem.kind.isStream())
                    {
                        // A stream whose URL equals lastBad7Html skips the network request and
                        // shows only the stored title and description.
                        if(isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                                public final void onResult(TrackResult trackResult)
                                {
                                    showTrackInfo(audioItem, trackResult);
                                }

                                public final void onError(String html, int code)
                                {
                                    // Only messages with code -1 or -3 are kept; the failure is
                                    // told in a long toast once dialog 3 is removed.
                                    if(code == StreamInfoTask.ERROR_NO_STATUS || code == StreamInfoTask.ERROR_HTTP)
                                    {
                                        lastBad7Html = html;
                                    }
                                    if(handler != null)
                                    {
                                        handler.post(new Runnable() {

                                            public final void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio192032.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }

                                        });
                                    }
                                }

                            });
                            // Storing the task lets dialog 3's cancel listener and onDestroy
                            // cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {
                                audioItem.uri
                            });

                       } else
                       {
                           showTrackInfo(audioItem, TrackResult.empty());
                       }
                } else
                {
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {

                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            // Dialog 3 is removed before dialog 2 shows the file's tags; without
                            // tags, artist, album and year are empty so no values from an earlier
                            // track are left showing.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    };

                    // Items in the app's assets are read through a file descriptor; everything
                    // else is fetched by URI with RemoteInfoTask.
                    if (audioItem.isLocalAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                    	try
                        {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present. Example: folder music
                            // and URI a.mp3 give music/a.mp3; with no folder the URI is used as
                            // is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            infoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        } catch (IOException ex) {
                            // If opening the asset fails, the fetch state is cleared and the
                            // progress dialog gives way, through the handler, to the track dialog
                            // with only the item's title and description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            showTrackInfo(audioItem, null);
                        }
                    } else
                    {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {
                            audioItem.uri
                        });
                    }
                }
            } else
            {
                // With no item to fetch, for example after dialog 3 was restored without one, the
                // dialog is removed in a later message posted through the handler.
                if(handler != null)
                {
                    handler.post(new Runnable() {

                        public final void run()
                        {
                            removeDialog(3);
                        }

                    });
                }
            }
            break;
            }
    	}
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types requestSaveTrack used as request codes; a grant sets
     * the sound for the stored index. Every result, including a denial or an unrelated code,
     * clears the pending request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists reload on return: an EXPANDED status expands again, a SAVED status
     * loads the saved file if younger than a day, and other statuses do nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio192032_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the details show; otherwise
     * the key is not written and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or pending, then registers
     * the audio, ringtone and playlist receivers. Each receiver is created only when null, and
     * onStop nulls them, so each start registers once.
     */
    protected void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getDefaultPlayMode(this);
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192032.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from a service that is already connected; on a first bind the service is
        // usually not connected yet and onServiceConnected refreshes instead.
        syncPlayerUi();
    }

    protected void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if(playlistExpandable && !Radio192032_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding and unregistering here stop all service and playlist callbacks while the
        // screen is hidden.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if(seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The title view and seek bar references are cleared so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A colour of -1 means no swatch, which leaves the controls background unchanged; the text
     * colour goes to applyThemeColors, where -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout mediacontrols = (LinearLayout)findViewById(R.id.music_controls);
            if(mediacontrols != null)
            {
                mediacontrols.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * The screen's layout is audio_main; onCreate later inflates the radio controls into its stub.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
