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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Controller class for audio playback and display.
 */
public class Radio192078 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Helper used to determine whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentNavigator =
            new AndromoActivity.ParentChecker();

    /**
     * Toolbar color.
     */
    private int toolbarColor;

    /**
     * Current status text shown as the track title.
     */
    private String statusText;

    /**
     * Service responsible for playback.
     */
    private AudioService audioService;

    /**
     * Broadcast receiver for AudioService broadcasts to allow the service to
     * provide status updates.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set while bound to the cache service.
     */
    private boolean cacheBound;

    /**
     * Cache service for downloading/caching audio items.
     */
    private AudioCacheService audioCacheService;

    /**
     * Broadcast receiver for SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver for playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Task used for synchronizing cache.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated from R.layout.audio_track_info for use in a dialog
     * box to show the user the track's info.
     */
    private View trackInfoView;

    /**
     * Saved scroll position of track info scroll view.
     */
    int trackInfoScrollY;

    /**
     * Represents track's title (and stream title, if any)
     * for the track info dialog
     */
    String trackInfoTitle;

    /**
     * Represents track's album name for the track info dialog
     */
    String trackInfoAlbum;

    /**
     * Represents track's artist name for the track info dialog
     */
    String trackInfoArtist;

    /**
     * Represents track's year for the track info dialog
     */
    String trackInfoYear;

    /**
     * Represents stream metadata (server status, listener counts, and
     * bitrate) for streaming tracks in the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * Represents track's description for the track info dialog
     */
    String trackInfoDescription;

    /**
     * Used while getting track info (if track info dialog is shown while
     * getting track info, or user rotates device)
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background task used for loading track info to display in a dialog.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Stream URL that isNewTrackHtml() compares against.
     */
    volatile String lastBadHtml;

    /**
     * Flag indicating that the playlist is expandable and is loaded or
     * expanded through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * ONLY USED FROM MAIN THREAD!
     *
     * Flag used to start playback of the first track once the audio
     * service is bound.
     */
    private boolean autoPlayPending;

    /**
     * Flag used to determine whether activity is being destroyed due
     * to a configuration change. Set to true on calls to
     * onRetainCustomNonConfigurationInstance(), and cleared in onPause().
     */
    private boolean configChanging;

    /**
     * The recycler view that displays the items in the playlist.
     */
    protected RecyclerView playlistView;

    /**
     * The layout manager used with the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, animated while the playlist is being refreshed
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag used to determine whether the activity is expecting to display
     * a progress circle.
     */
    private boolean progressPending;

    /**
     * Flag used to determine if we need to show the refresh option menu item.
     */
    private boolean needRefresh;

    /**
     * A flag used to determine whether the user is currently viewing
     * the track info dialog. If the device is rotated while the dialog is being
     * shown, setting this flag allows us to re-open the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist used by the playlist view.
     */
    private Playlist playlist;

    /**
     * Holds items in the cache that have been downloaded or are
     * currently downloading.
     */
    private CacheListener cacheHolder;

    /**
     * Seek bar (if this device has separate seek bar and controls)
     */
    private SeekBar seekBar;

    /**
     * Text view showing the current playback time.
     */
    private TextView currentTimeView;

    /**
     * User-visible text showing the title of the current track
     */
    private TextView trackTitleView;

    /**
     * Play button
     */
    private ImageButton playButton;

    /**
     * Pause button
     */
    private ImageButton pauseButton;

    /**
     * Stop button
     */
    private ImageButton stopButton;

    /**
     * Resource used by AppUtils to build the default share text.
     */
    int defaultIconRes = -1;

    /**
     * Used to delay processing of things after we get permission to write to
     * storage
     */
    private int pendingRequestCode = -1;

    /**
     * Used to delay processing of things after we get permission to write to
     * storage
     */
    private int pendingItemIndex = -1;

    /**
     * The (last) type of player requested for playing.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Reusable toast for displaying text messages.
     */
    private Toast statusToast = null;

    /**
     * Represents the color our text in the toolbar and color drawables
     * to avoid being confused with the background color.
     * <p/>
     * Default is white to match the default dark theme.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Represents an alternate text color based on the text color of the
     * toolbar that can be used for a few UI elements that would conflict
     * with toolbarTextColor.
     * <p/>
     * Default is white to match the default dark theme.
     */
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Set while bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Set while a bind to the audio service is in progress.
     */
    private boolean serviceBinding = false;

    /**
     * Whether items may be set as the ringtone.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Whether items may be set as the notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * Whether items may be set as the alarm sound.
     */
    private boolean alarmAllowed = false;

    /**
     * Whether items may be shared from the context menu.
     */
    private boolean shareAllowed = true;

    /**
     * Whether the share item is shown in the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * A Handler object used to post things back to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Connection to audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        /** {@inheritDoc} */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // We've bound to LocalService, cast the IBinder and get
            // LocalService instance.
            //
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference that may already be cleared, so audioService can be
            // null after this line. The checks below allow for that.
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            updateNowPlayingUi();

            // If we're paused on this playlist, start blinking the time.
            //
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // See if it can give us the current playlist. If it doesn't have one
            // (returns 0 items), give ours to the player service.
            // Otherwise, if the service has the same playlist, we'll switch
            // to its instance.
            //
            if (playlist != null && audioService != null)
            {
                // A service with an empty list counts as having none, so it receives this
                // activity's list.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    // Service has a list; switch if it is the same
                    //
                    if (playlist.matches(serviceList))
                    {
                        // Same; switch to the individual instance
                        // from the service so the UI stays in sync
                        //
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Service doesn't have a list; give it ours
                    //
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play waits for the binding because playTrack needs the service.
                if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /** {@inheritDoc} */
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // We've bound to LocalService, cast the IBinder and get
            // LocalService instance.
            //
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            // Each activity of this kind keeps its own cache file, named after the class.
            audioCacheService.openFile("Radio192078_cache.dat");
        }

        /** {@inheritDoc} */
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache holder is dropped with the service because its entries come from that
            // service.
            cacheHolder = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        // Each tick flips the time view between visible and invisible.
                        // stopBlinking forces it visible again.
                        if (lastRotationFlag)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        lastRotationFlag = !lastRotationFlag;
                    }
                }
            }
    );

    /**
     * Flag used internally by the blink timer to flash the current time.
     */
    private boolean lastRotationFlag = false;

    /**
     * Updates the user progress via the seek bar (if present) and the time
     * text once per second. Runs in the main thread.
     */
    private Runnable progressRunnable = new Runnable()
    {
        /** {@inheritDoc} */
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means none is known. The seek bar still receives -1, which
                    // SeekBar clamps to 0.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Reschedules only while playing, so the updates stop on pause or stop. A
                        // later state change or bind starts them again.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    // No seek bar; update time text only.
                    //
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(
                                TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // currentTimeView is assumed set here. updateNowPlayingUi only posts this
                        // runnable after finding it non-null.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Broadcast receiver to listen for messages from the SetRingtoneService that describe the
     * status of setting a particular item as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver to listen for messages from the PlaylistManager
     * that describe the status of loading a saved playlist or saving
     * a playlist that was expanded.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * {@inheritDoc}
         *
         * <p>Handles messages indicating the results of instructions for
         * loading, expanding or saving a playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    // A service with no list at all is treated as playing this one, so the loaded
                    // list is handed to it below.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist))
                    {
                        // We were playing this one before
                        //
                        wasPlaying = true;
                    }
                }

                // Repeat mode is reset to OFF on every load rather than carried over from the old
                // list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192078_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Set the mode to what we have been using
                    //
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the service's current selection to the playlist
                    //
                    applySelection(playlist);

                    refreshPlaylistView();

                    // Save for next time
                    //
                    savePlaylist();

                    if (wasPlaying)
                    {
                        // Apply the new list to the service
                        //
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Start blinking if playback of this playlist is paused.
                    //
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Need to expand the playlist
                //
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    // A service with no list at all is treated as playing this one, so the
                    // expanded list is handed to it below.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist))
                    {
                        // We were playing this one before
                        //
                        wasPlaying = true;
                    }
                }

                // Repeat mode is reset to OFF on every expansion, as on load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192078_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Set the mode to what we have been using
                    //
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply the service's current selection to the playlist
                    //
                    applySelection(playlist);

                    refreshPlaylistView();

                    if (wasPlaying)
                    {
                        // Apply the new list to the service
                        //
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName =
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }

                        break;

                        default:
                        {
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for status broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Cache status broadcasts need no handling here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver to listen for messages from AudioService.
     * (e.g. to update the Play/Pause button visibility)
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Adjusts controls based on playback state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // All service broadcasts are ignored unless the service is on this activity's list,
            // since they describe another list's playback.
            if (!isPlayingThisPlaylist())
            {
                // Ignore all of these if we're not playing our playlist
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra(
                                "com.ralronex.narodnamuzika.extra.STATE");

                intent.getIntExtra(
                        "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The state extra is assumed present and to name a PlaybackState. A missing or
                // unknown name throws.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing, so the pause button appears before audio
                        // starts.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }

                    break;

                    case Playing:
                    {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }

                    break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startBlinking();
                    }

                    break;

                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the title unless it's already showing
                        // the "no track" text.
                        //
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }

                    break;

                    default:
                    {
                    }

                    break;
                }

                // Call notifyDataSetChanged to force all rows in the list to
                // be rebound, because some view states might have changed.
                //
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String currentTitle =
                        intent.getStringExtra(
                                "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // An empty title shows the "no track" text. While stopped, any other status text
                // is replaced by a blank title.
                if (currentTitle == null || currentTitle.length() == 0)
                {
                    currentTitle = getString(R.string.no_track);
                }
                // If playback is stopped and the status text is set,
                // clear the title.
                //
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    currentTitle = "";
                }

                setTrackTitle(currentTitle);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Task used to synchronize cache contents with what's stored on disk
     * and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity to callback into when the sync has completed
         */
        Radio192078 activity;

        /**
         * Called to run in the background. Contains the code
         * to execute in a separate thread without blocking the UI.
         *
         * @return true if the list needs to be updated
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread but reads activity fields directly, so each read sees
            // whatever the activity holds at that moment.
            boolean dirty;

            if (activity.playlist != null &&
                    activity.audioCacheService != null)
            {
                // When caching is off, every downloaded flag is cleared. When it is on, only
                // entries whose file is missing on disk are cleared.
                boolean cacheEverything = CacheSettings.isCacheEnabled();

                boolean downloadEverything = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean currentList =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());

                    // With a different list in the service, the empty item is used so that no row
                    // here matches the playing item.
                    AudioItem playingItem = currentList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();

                    dirty = false;

                    // Checks cancellation on each item so onStop can stop the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;

                            boolean playingThisItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded &&
                                        !(cacheEverything &&
                                                activity.isCachedFileAvailable(fromUri)))
                                {
                                    // The file is not kept on disk; update the
                                    // cache to indicate that it is no longer cached.
                                    //
                                    activity.audioCacheService.setDownloaded(
                                            fromUri, false);

                                    dirty = true;
                                }

                                CacheItem.CacheState displayState =
                                        cacheItem.state;

                                // With auto-download on, queued non-stream items are requested
                                // here. That branch skips the stale PLAYING or STREAMING reset
                                // below.
                                if (downloadEverything &&
                                        displayState ==
                                                CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.kind.isStream())
                                    {
                                        activity.audioCacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                }
                                else if ((displayState ==
                                        CacheItem.CacheState.PLAYING ||
                                        displayState ==
                                                CacheItem.CacheState.STREAMING) &&
                                        (!currentList || !playingThisItem))
                                {
                                    // The item isn't the one being played; reset
                                    // the state to STOPPED.
                                    //
                                    activity.audioCacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.STOPPED);

                                    dirty = true;
                                }
                            }

                            // The playing row gets STREAMING, PLAYING or PAUSED. When the service
                            // is neither playing nor paused, the row state is left as it was.
                            if (currentList && playingThisItem)
                            {
                                // The playing item matches this; set the display
                                // state to indicate that it's playing.
                                //
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);

                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    dirty = false;

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasItem(fromUri) &&
                                    activity.audioCacheService.getItem(fromUri).downloaded &&
                                    !(cacheEverything &&
                                            activity.isCachedFileAvailable(fromUri)))
                            {
                                activity.audioCacheService.setDownloaded(
                                        fromUri, false);

                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            {
                dirty = false;
            }

            // Returns true only when some cache state changed, so the list redraws only then.
            return new Boolean(dirty);
        }

        /**
         * Refreshes the list if the cache states changed.
         *
         * @param content result of doInBackground
         */
        @Override
        protected final void onPostExecute(Object content)
        {
            Boolean dirtyBoolean = (Boolean)content;

            // A task cancelled after it finished its work still skips the redraw.
            if (isCancelled() == false)
            {
                if (dirtyBoolean.booleanValue() &&
                        activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter =
                            activity.playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Called instead of onPostExecute() when task is cancelled.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Returns the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192078_activity_title);
    }

    /**
     * Returns the type of activities for analytics purposes
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Determines whether we should handle our own custom window colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the class names used to identify parents for navigation.
     *
     * @return A valid string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Returns true if the activity should have a toolbar
     *
     * @return true if the activity should have a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Indicates that this activity is not a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Indicates whether the parent of this activity is reachable.
     *
     * @return true if the parent of this activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Handles the return from the system's write settings screen.
     *
     * @param requestCode The request code which was used to launch
     *                    the called app/activity.
     * @param resultCode  The result code.
     * @param data        The result itself.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsThenSetRingtone.
        // The permission is re-checked because that screen returns no useful result code.
        if (requestCode == 50)
        {
            // The result code isn't used; check canWriteSettings() instead.
            //
            if (canWriteSettings())
            {
                // Both pending values must still be set. Cancelling any of the confirmation
                // dialogs resets them to -1.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStorageThenSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass still receives every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets the layout used by this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Obligatory override that implements the handler
     * for user interactions with the buttons within the UI.
     *
     * @param v The View that originated the call
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Playback starts from this list's current index, or from 0 when there is no list.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

                startService(intent);

                String category = getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays another list, previous and next only move this list's
            // selection and redraw it.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            else
            {
                // Not playing this playlist, so we can simply select a
                // different track
                //
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();

                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int useErrorLength = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(Radio192078.this,
                            R.string.error_no_playlist, useErrorLength);

                    toast.show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();

                    if (recyclerAdapter != null)
                    {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    int useErrorLength = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(Radio192078.this,
                            R.string.error_no_playlist, useErrorLength);

                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode and show a toast that says the new mode
            //
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle repeat mode and show a toast that says the new mode
            //
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                }

                break;

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                }

                break;

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }

                break;

                default:
                    break;
            }
        }
    }

    /**
     * Applies the toolbar text color to the playback controls.
     *
     * @param newAccentColor text color, or -1 to take it from the theme
     */
    private void applyToolbarColors(int newAccentColor)
    {
        // -1 means no text color was supplied, so the toolbar theme's text color is used. If the
        // theme has none, the earlier value is kept.
        if (newAccentColor == -1)
        {
            // Get the text color from the theme.
            //
            int curThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (curThemeResId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, curThemeResId));
            }
        }
        else
        {
            toolbarTextColor = newAccentColor;
        }

        // The accent color defaults to the text color unless the toolbar theme supplies one.
        toolbarAccentColor = toolbarTextColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);

        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(toolbarTextColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(toolbarTextColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);

        if (stopIcon != null)
        {
            stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the toolbar colors are available.
     *
     * @param primaryColor Primary toolbar color
     * @param textColor    Text color for the toolbar
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no primary color, so the controls background is left as it is.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controlsView =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called when the activity is initially created
     * to do general housekeeping chores like allocating data structures.
     *
     * @param savedState saved instance data from
     *                   the previous instance of the activity (if any)
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        // Call superclass
        super.onCreate(savedState);

        setToolbarTitle(R.string.Radio192078_activity_title);

        ViewStub controlsStub =
                (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            // Keep the inflated layout's own ID.
            //
            controlsStub.setInflatedId(View.NO_ID);

            // Inflate the playback controls; hide the stub if that fails.
            //
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Initialize the playlist view
        //
        playlistView =
                (RecyclerView)findViewById(R.id.recycler);

        // use a linear layout manager
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio192078.this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1)
        {
            defaultIconRes = StationInfo.getIndex(this);
        }

        // Set when track info is being shown or loaded, so the playlist
        // is loaded without waiting for it to age.
        //
        boolean autoRefreshNeeded;

        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem)savedState.getParcelable("GettingTrackInfo");

            // A pending track info load or an open info dialog forces an immediate playlist load,
            // which the zero maximum age below produces.
            autoRefreshNeeded =
                    pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedState.getBoolean("StartProgressWhenActionReady");

            needRefresh =
                    savedState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            autoRefreshNeeded = false;
        }

        autoPlayPending = false;

        // When the manager holds no playlist, an expandable list is loaded asynchronously and
        // arrives through PlaylistManagerReceiver. A fixed list is built from the track resources
        // right away.
        if (Radio192078_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192078_track_types,
                    R.array.Radio192078_track_files);

            if (playlistExpandable)
            {
                // Specify required action to display refresh menu option
                // to the user. Menu is created later in the lifecycle.
                //
                needRefresh = true;

                // The saved playlist is reused for up to a day (86400000 ms = 24 × 60 × 60 ×
                // 1000). A zero age forces it to be rebuilt.
                long maxAgeMillis = (!showingTrackInfo && !autoRefreshNeeded) ?
                        DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else
            {
                // Not expandable; create it from the resources.
                //
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path =
                        "Radio192078/radio_playlist_687175_236164_192078";

                Playlist.PlaylistExpander filledExpander =
                        expander.withResources(this,
                                R.array.Radio192078_track_files,
                                R.array.Radio192078_track_titles,
                                R.array.Radio192078_track_descriptions,
                                R.array.Radio192078_track_types);

                filledExpander.source =
                        Playlist.PlaylistSource.AUTOMATIC;

                filledExpander.shuffleMode =
                        getPlaylistMode();

                filledExpander.repeatMode =
                        Playlist.RepeatMode.OFF;

                filledExpander.className = getClass().getName();

                playlist = filledExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After a recreation the flags come from the saved state, so they are only recomputed
            // on a fresh start.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192078_track_types,
                        R.array.Radio192078_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion already running in the manager still needs its spinner after
            // recreation.
            if (Radio192078_PlaylistManager.isExpanding(this))
            {
                // The playlist is still being refreshed; start the
                // progress animation.
                //
                startRefreshAnimation();
            }
        }

        // Allow the user to control the volume of the stream with the
        // hardware volume control.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ad layout setup
        //
        AdManager.setupAds(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(
                        WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Creates and returns a dialog meant to be displayed by the activity.
     *
     * @param id identifier for the dialog to launch
     *
     * @return an initialized dialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            /**
                             * The user pressed the back key to cancel a
                             * track info task.
                             */
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling clears the pending item as well, so a later
                                // onPrepareDialog for this dialog removes it instead of restarting
                                // the task.
                                if (trackInfoLoader != null)
                                {
                                    trackInfoLoader.cancel(true);

                                    trackInfoLoader = null;

                                    pendingTrackInfoItem = null;

                                    removeDialog(3);
                                }
                            }
                        }
                );
            }

            break;

            case 2:
            {
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            /**
                             * The user pressed the button to close
                             * the track info dialog.
                             */
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // User pressed the back key to dismiss
                                // the track info dialog.
                                //
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }

            break;
        }

        return dialog;
    }

    /**
     * Before the dialog is shown, sets the content of its controls.
     * Also called if the screen is rotated to re-set the content
     * of a dialog that's still open.
     *
     * @param id     identifier for the dialog to launch
     * @param dialog dialog box to initialize
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // call super's method first
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Fields are filled only while the dialog is meant to be open, and only once its view
            // has been inflated in onCreateDialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitle =
                        (TextView)trackInfoView.findViewById(
                                R.id.title_text);

                if (trackTitle != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        trackTitle.setText(
                                getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        trackTitle.setText(trackInfoTitle);
                    }
                }

                // Artist
                //
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);

                TextView artistText =
                        (TextView)trackInfoView.findViewById(
                                R.id.artist_text);

                if (trackInfoArtist == null ||
                        trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                //
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);

                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);

                TextView albumText =
                        (TextView)trackInfoView.findViewById(
                                R.id.album_text);

                if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                //
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);

                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);

                TextView yearText =
                        (TextView)trackInfoView.findViewById(
                                R.id.year_text);

                if (trackInfoYear == null ||
                        trackInfoYear.length() == 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast stats
                //
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);

                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);

                TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(
                                R.id.shoutcast_text);

                if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                //
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);

                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);

                TextView descriptionText =
                        (TextView)trackInfoView.findViewById(
                                R.id.description_text);

                if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(
                                        R.id.scrollview);

                        if (scroll != null)
                        {
                            // Posted so the scroll is applied after the dialog's layout has
                            // measured the new description text.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem useItem = pendingTrackInfoItem;

            if (useItem != null)
            {
                // Start the task to collect the track info; it calls back
                // with the result when it finishes.
                //
                if (useItem.kind.isStream())
                {
                    // It's a stream
                    //
                    if (isNewTrackHtml(useItem.uri))
                    {
                        pendingTrackInfoItem = useItem;

                        StreamInfoTask.ResultListener listener = new TrackLoadListener(this, useItem);

                        trackInfoLoader = new StreamInfoTask(listener);

                        trackInfoLoader.execute(new String[]{useItem.uri});
                    }
                    else
                    {
                        showTrackInfo(useItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = useItem;

                    TrackInfoListener listener = new TrackInfoReceiver(this, useItem);

                    if (useItem.isLocalAsset())
                    {
                        // Read the info from the asset file
                        //
                        trackInfoLoader =
                                new AssetInfoTask(listener);

                        try
                        {
                            String fileName = useItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is "folder/file" when the playlist names a non-empty
                            // asset folder, and the bare file name otherwise. For example, folder
                            // "audio" and file "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;

                            AssetFileDescriptor afd =
                                    getAssets().openFd(path);

                            trackInfoLoader.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioException)
                        {
                            ioException.printStackTrace();

                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(useItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        trackInfoLoader = new RemoteInfoTask(listener);

                        trackInfoLoader.execute(new String[]{useItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        }
                );
            }
        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Call superclass
        super.onDestroy();

        // Clean up local variables to avoid leaks
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Only the service reference is dropped. Unbinding already happened in onStop.
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Called when the options menu is created.
     *
     * @param menu The options menu visible to the user.
     *
     * @return true to enable the menu to draw.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (needRefresh)
        {
            // Save a reference to the "refresh" menu option
            // so we can animate it as necessary.
            //
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // If we're not supposed to show the refresh option, get rid of it.
            //
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Call the superclass to let AndromoActivity add its
        // menu items last
        //
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Called when one of the options in the options menu is selected.
     *
     * @param item The item selected from the options menu.
     *
     * @return true if the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        int id = item.getItemId();

        if (id == R.id.share)
        {
            String text = "";

            // When the service has a track, its now-playing text is shared, with the URI appended
            // when the item allows it. Otherwise the selected row of this list is used. With
            // neither, the message names the app.
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        title.equals(getString(R.string.no_track)) == false)
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.showsUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            String message = text.length() == 0 ?
                    getString(R.string.listening_to,
                            StationInfo.getName(this, defaultIconRes))
                    :
                    text;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

            result = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }

            result = true;
        }
        else if (id == R.id.refresh)
        {
            // Remember where we are in the list before refreshing.
            //
            savePlaybackPosition();

            expandPlaylist();

            String category = getAnalyticsEventName();
            String action = getActivityTitleForAnalytics();

            result = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                result = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);

                result = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                result = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            int useErrorLength = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(Radio192078.this,
                    R.string.no_current_track, useErrorLength);

            toast.show();

            result = true;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }

    /**
     * Called before the options menu is shown.
     *
     * @param menu The options menu itself.
     *
     * @return true to enable the menu to display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when an item in the playlist is selected; plays it.
     *
     * @param positionIndex Position in playlist of the selected item
     */
    @Override
    public final void onTrackSelected(int positionIndex)
    {
        if (positionIndex >= 0)
        {
            playTrack(positionIndex);

            String category = getAnalyticsEventName();
            String action = getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when the playlist needs to display a context menu,
     * either because the user pressed and held on the item or used the
     * context menu key.
     *
     * @param menu          Context menu to display
     * @param positionIndex Position in playlist of the item that has the menu
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int positionIndex)
    {
        String title;

        if (playlist != null && playlist.isValidIndex(positionIndex))
        {
            // Add track-specific menu items to the context menu
            //
            AudioItem item = playlist.getItem(positionIndex);

            if (item != null)
            {
                title = item.title;
                menu.setHeaderTitle(title);

                // Group 6 is the track info action handled in onContextItemSelected.
                menu.add(6,
                        positionIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only allow them to set the ringtone if they have
            // telephony.
            //
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1,
                        positionIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2,
                        positionIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3,
                        positionIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4,
                        positionIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in a context menu is selected by the user
     *
     * @param item a valid MenuItem whose selection caused the callback to occur
     *
     * @return true if the callback was consumed; otherwise, false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int position = item.getItemId();

        // Menu items carry the playlist position as their item ID and the action as their group
        // ID. Groups 1 to 4 and 6 are the ones added in onCreateTrackContextMenu.
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // A disallowed action is still reported as handled so the menu closes without
                    // falling through to the superclass.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSetRingtone(1, position);
                        }
                    }

                    result = true;
                }

                break;

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSetRingtone(2, position);
                        }
                    }

                    result = true;
                }

                break;

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageThenSetRingtone(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSetRingtone(3, position);
                        }
                    }

                    result = true;
                }

                break;

                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null)
                            {
                                String text = buildNowPlayingText(shareItem);

                                String message = text.length() == 0 ?
                                        getString(R.string.listening_to,
                                                StationInfo.getName(this, defaultIconRes))
                                        :
                                        text;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                int useErrorLength = Toast.LENGTH_LONG;

                                Toast toast = Toast.makeText(Radio192078.this,
                                        R.string.error_could_not_get_selected_item, useErrorLength);

                                toast.show();
                            }
                        }
                        else
                        {
                            int useErrorLength = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(Radio192078.this,
                                    R.string.error_no_playlist, useErrorLength);

                            toast.show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    result = true;
                }

                break;

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem useItem = playlist.getItem(position);

                        if (useItem != null)
                        {
                            useItem.kind.isStream();

                            pendingTrackInfoItem = useItem;

                            showDialog(3);
                        }
                    }

                    result = true;
                }

                break;

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Downloads are only requested for downloadable, non-stream items. Without
                        // a bound cache service, the request goes to the service by intent
                        // instead.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                audioItem.kind.isStream() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(
                                        audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            String category =
                                    getAnalyticsEventName();

                            String action =
                                    getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                }

                break;

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                audioItem.kind.isStream() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(
                                        audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    result = true;
                }

                break;

                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    result = true;
                }

                break;

                case 14:
                {
                    playTrack(position);

                    String category = getAnalyticsEventName();
                    String action = getActivityTitleForAnalytics();

                    result = true;
                }

                break;

                case 15:
                {
                    playTrack(position);

                    String category = getAnalyticsEventName();
                    String action = getActivityTitleForAnalytics();

                    result = true;
                }

                break;

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and rewind act only when the service is on this same list
                        // and the position is its current item.
                        if (playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    result = true;
                }

                break;

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    result = true;
                }

                break;

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean rewindNeeded = false;

                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // This is the currently playing or paused item
                            //
                            audioService.resetPlayback();

                            rewindNeeded = true;
                        }

                        // Reset the cached progress of the item.
                        //
                        if (audioCacheService != null)
                        {
                            // The cached progress is reset whenever the cache service is bound,
                            // even for an item that is not playing, and the list is redrawn in
                            // that case.
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);

                            rewindNeeded = true;
                        }

                        if (rewindNeeded)
                        {
                            RecyclerView.Adapter recyclerAdapter =
                                    playlistView.getAdapter();

                            if (recyclerAdapter != null)
                            {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                }

                break;

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(
                                        audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    result = true;
                }

                break;

                default:
                {
                    result = super.onContextItemSelected(item);
                }

                break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending values are cleared after every permission result, granted or not. The grant
        // branches above read them before they are cleared.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On restart, a list the manager already holds expanded is expanded again. A saved one is
        // reloaded only if it is over a day old.
        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Radio192078_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Only load it if it's older than a day.
                //
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     *
     * @return the superclass's retained object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This marks a configuration change so later code can tell it apart from a real exit.
        // onPause clears it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh state and the
     * status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored so the progress dialog can restart its task after recreation.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        // If we need to refresh the playlist, this flag forces us to show the option menu
        // item to do so
        //
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Guards against binding twice when onStart runs while an earlier bind has not yet
        // connected.
        if (serviceBound == false && serviceBinding == false)
        {
            // Bind to the playback service
            //
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist if needed, unbinds from the service and
     * unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        // Call the superclass
        super.onStop();

        // The playlist is saved on stop only when the manager is idle, so a running load or
        // expansion is not overwritten.
        if (playlistExpandable &&
                Radio192078_PlaylistManager.isLoading(this) == false)
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache connection is not unbound here. Only the playback connection and the receivers
        // are released.
        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Views are looked up again after the activity restarts.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Starts loading playlist through the playlist manager.
     *
     * @param maxAgeMillis maximum age beyond which the playlist should be expanded again
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.LOAD", null, this,
                Radio192078_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192078_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Displays a dialog box containing info about the specified track using
     * track info data passed from the task. May be called from any thread;
     * the dialog is shown from the main thread.
     *
     * @param item        AudioItem object for which to display the info
     * @param trackResult data obtained from the stream; empty if data
     *                    couldn't be retrieved
     */
    void showTrackInfo(final AudioItem item,
                       final TrackResult trackResult)
    {
        // Reset values to avoid returning these across
        // orientation changes.
        //
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        // The task may call back off the main thread, so the dialog swap is posted to the handler,
        // which was created on the main thread.
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        /**
                         * Replaces the progress dialog with the track info
                         * dialog for the selected item.
                         */
                        @Override
                        public final void run()
                        {
                            // The progress dialog is removed first so it is not restored over the
                            // info dialog after rotation.
                            removeDialog(3);

                            fillTrackInfo(item, trackResult);

                            // A freshly opened dialog starts at the top. Only a rotation restores
                            // the saved scroll offset.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(2);

                            // The return value is discarded, so this call has no effect on
                            // lastBadHtml.
                            isNewTrackHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Fills the track info fields shown in the track info dialog.
     *
     * @param item        AudioItem object for which to display the info
     * @param trackResult data obtained from the stream; empty if data
     *                    couldn't be retrieved
     */
    private void fillTrackInfo(AudioItem item,
                               TrackResult trackResult)
    {
        // Comparing by identity with TrackResult.empty() treats only that shared instance as "no
        // data". Any other result is read field by field.
        if (trackResult == null || trackResult == TrackResult.empty())
        {
            // Set the name of the current track
            //
            trackInfoTitle = item.title;

            // Clear the server status text
            //
            trackInfoShoutcast = "";
        }
        else
        {
            String newLine = System.getProperty("line.separator");

            // A stream title is appended under the item title after one blank line, for example
            // "Radio X", blank line, "Song Y".
            if (trackResult.getSongTitle().length() > 0)
            {
                // Add the stream's title to the track title
                //
                trackInfoTitle = item.title +
                        newLine + newLine + trackResult.getSongTitle();
            }
            else
            {
                // Set the name of the current track
                //
                trackInfoTitle = item.title;
            }

            // Server status info
            //
            String serverStatusText = trackResult.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            trackInfoShoutcast =
                    serverStatusText +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    trackResult.currentListeners, trackResult.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners,
                                    trackResult.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners,
                                    trackResult.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate,
                                    trackResult.bitrate);
        }

        // Artist, album and year are always blanked, so their rows in the dialog stay hidden for
        // every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks whether the specified URL differs from lastBadHtml.
     *
     * @param html URL to compare to lastBadHtml
     *
     * @return true if the URL is not null and differs; otherwise, false
     */
    private boolean isNewTrackHtml(String html)
    {
        // A null URL is never new. An item with a null URI therefore skips the stream task and
        // shows its info with an empty result.
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns the event name used for analytics.
     *
     * @return String for use in analytics event names
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192078_PlaylistManager.class);

        // Construct an expandable playlist
        //
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.path =
                "Radio192078/radio_playlist_687175_236164_192078";

        expander.source =
                Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode =
                getPlaylistMode();

        expander.repeatMode =
                Playlist.RepeatMode.OFF;

        expander.className = getClass().getName();

        Playlist newList =
                expander.build();

        Radio192078_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192078_track_files);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192078_track_titles);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192078_track_descriptions);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192078_track_types);

        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192078_playlist.json");

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Updates the recycler view with the current playlist.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            boolean noAdapter =
                    playlistView.getAdapter() == null;

            if (noAdapter)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio192078);

                playlistView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the playlist scroll position (if one is saved).
            //
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                // Scrolls to the first fully visible row saved by savePlaybackPosition, or to the
                // top when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play starts track 0 only when the service is stopped, or when it is paused on a
            // different list. A paused service on this same list is left paused. The pending flag
            // is cleared in either case so it fires at most once.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean dupe =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !dupe))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the shuffle mode used for this playlist.
     *
     * @return Playlist.ShuffleMode for the playlist
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the list position and playlist state to SharedPreferences.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int startIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example with an empty list, so the position
            // falls back to the top.
            if (startIndex == -1)
            {
                startIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", startIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commits synchronously on UI thread
                    //
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is using the same playlist as the
     * one we're currently showing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            if (playlist.matches(audioService.getPlaylist()))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns false only if the device reports that it has no phone.
     */
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available, so only a device that reports
        // PHONE_TYPE_NONE is treated as phoneless.
        boolean result = true;

        TelephonyManager telephony =
                (TelephonyManager)getSystemService(
                        TELEPHONY_SERVICE);

        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();

            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Starts the refresh animation on the refresh menu item, or defers it
     * until the menu item exists.
     */
    private void startRefreshAnimation()
    {
        // Until the menu is created there is no item to animate, so the request is stored in
        // progressPending and picked up in onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        }
        else
        {
            // We're being called during the initialization phase; show progress later
            // when the action bar item exists
            //
            progressPending = true;
        }
    }

    /**
     * Stops the refresh animation on the refresh menu item.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a deferred spinner is not started later.
        progressPending = false;
    }

    /**
     * Updates the track title, the current time text and the play/pause
     * buttons (if we're playing our playlist).
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                // If it's playing, keep updating the position.
                //
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows or hides the play/pause buttons depending on the state of the
     * service.
     *
     * @param playing flag indicating whether the service is playing (includes preparing)
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only while the service is playing this activity's list.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192078.PlaylistManager.action.SAVE", null, this,
                Radio192078_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192078_playlist.json");

        Radio192078_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Formats the "listening to" text for the specified item.
     *
     * @return the formatted listening_to string
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String rawTitle = item.title;

            if (rawTitle != null && rawTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =
                        artist != null && artist.length() > 0;

                boolean hasAlbum =
                        album != null && album.length() > 0;

                boolean hasYear =
                        year != null && year.length() > 0;

                // The extras are joined in brackets, for example "Song (Artist, Album, 1999)" or
                // "Song (1999)". Without a title, the URI alone is used.
                if (hasArtist || hasAlbum || hasYear)
                {
                    result = rawTitle + " (";

                    if (hasArtist)
                    {
                        result += artist;

                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }

                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;

                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }

                    result += ")";
                }
                else
                {
                    result = rawTitle;
                }

                if (item.showsUri())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
            else if (item.uri != null &&
                    item.uri.length() > 0)
            {
                result = item.uri;
            }
        }

        // The result is always wrapped in listening_to, even when empty, so callers never see an
        // empty string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Requests runtime permission for WRITE_EXTERNAL_STORAGE if it hasn't
     * already been granted. If it was granted, executes startSetRingtone().
     *
     * @param requestCode Request code (1 ringtone, 2 notification, 3 alarm)
     * @param itemIndex   Playlist item index to use as a ringtone, notification, or alarm
     */
    private void requestStorageThenSetRingtone(int requestCode, final int itemIndex)
    {
        // Stored before asking so the permission callback and the settings-screen return know
        // which item and type to apply.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the stored request code, which is 1, 2 or 3, so
                                        // onRequestPermissionsResult maps it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio192078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }

                                    break;

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }

                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We already have WRITE_EXTERNAL_STORAGE; set the ringtone and clear flags
            //
            switch (requestCode)
            {
                case 1:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

                case 2:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

                case 3:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a dialog box explaining the WRITE_SETTINGS permission and opens
     * the system settings screen if the user agrees.
     *
     * @param requestCode Request code (1 ringtone, 2 notification, 3 alarm)
     * @param itemIndex   Zero-based index of the item in the playlist to set
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package so the
                                // user grants write access to it alone.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                            }

                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }

                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows a confirmation dialog with the given message.
     *
     * @param message        text to show
     * @param clickListener  listener for the dialog buttons
     * @param cancelListener listener for cancelling the dialog
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true if the app may write system settings.
     *
     * @return true if enabled, otherwise false
     */
    private boolean canWriteSettings()
    {
        boolean useCanWriteSettings = false;

        // Before API 23, the WRITE_SETTINGS manifest permission is enough, so the check always
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            useCanWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            useCanWriteSettings = true;
        }

        return useCanWriteSettings;
    }

    /**
     * Starts SetRingtoneService for the specified playlist item.
     *
     * @param itemIndex    index of the item in the playlist
     * @param ringtoneType RingtoneManager type (ringtone, notification or alarm)
     */
    private void startSetRingtone(int itemIndex, int ringtoneType)
    {
        // External storage must be mounted. Otherwise the user is told the chosen type cannot be
        // set.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // Live streams cannot be used as ringtones, and a ringtone needs a phone
                    // radio. Notification and alarm sounds are still allowed without one.
                    if (item.kind.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the user-visible name of a ringtone type.
     *
     * @param ringtoneType RingtoneManager type
     *
     * @return the name of the type
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by this class are accepted. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Starts playback of the specified track and binds to the service if needed.
     *
     * @param trackIndex index of the track in the playlist
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        // Playback is requested only when the adapter has an item at this index and the service is
        // bound. Otherwise only the playlist's current index moves.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null &&
                audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Cleared so the next title update looks the title view up again.
            trackTitleView = null;

            // When the service is not yet bound, the play intent is reused to bind. The connection
            // callback then refreshes the now-playing UI, so it is not done here.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Selects in the new playlist the item that the service is playing,
     * and gives the new playlist to the service.
     *
     * @param newList playlist that was just loaded or expanded
     */
    private void applySelection(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                // The order of checks below matters. If the service's list is the one this
                // activity already holds, only the player state is copied. A list that is not the
                // same as the new one leaves the new list untouched and returns early, so the
                // service keeps its own list.
                Playlist.prepare();

                if (!serviceList.isSameObject(playlist))
                {
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    // The service's stored index is trusted only when it still points at the item
                    // the service reports as current. Otherwise the item is looked up in the new
                    // list, first by identity and then by URI, because an expanded list holds
                    // fresh item objects.
                    if (index == -1 ||
                            !AudioItem.sameTrack(serviceList.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end leaves the new list's own
                    // selection in place.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // Copied even when the selection could not be matched, so the list's player state
                // follows the service.
                newList.playbackState = audioService.getState();
            }

            // The service always receives the new list here, whether or not a matching selection
            // was found.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the shuffle mode, stores it in the preferences and optionally
     * shows a message.
     *
     * @param mode    new shuffle mode
     * @param message text to show, or null
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList;

        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        // Shuffle and repeat modes share one preference file, under separate keys.
        SharedPreferences preferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Sets the repeat mode, stores it in the preferences and optionally
     * shows a message.
     *
     * @param mode    new repeat mode
     * @param message text to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told the repeat mode directly. The shuffle mode is changed on the
        // service's list object instead.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Shows a message in the reusable status toast.
     *
     * @param message text to show
     */
    private void showStatusToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                // One toast is reused so quick mode changes replace the message instead of
                // queueing several toasts.
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Returns true if the cached file for the specified URI exists on disk.
     *
     * @param uri URI of the cached item
     */
    boolean isCachedFileAvailable(String uri)
    {
        // False when the cache service is unbound or the URI is empty, so callers treat the file
        // as missing.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and leaves the current time visible.
     */
    private void stopBlinking()
    {
        // Blinking is stopped only once the time view exists, and the view is always left visible
        // afterwards.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Sets the status text and shows it as the track title.
     *
     * @param title text to show
     */
    private void setTrackTitle(String title)
    {
        // The status text is kept even when the view is missing, so it can be saved and restored
        // on recreation.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current time as formatted text.
     *
     * @param timeString String version of the time
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Forwards track lookup results to the radio activity for this item (moved in from
     * TrackLoadListener.2.java); a failed lookup also closes the progress dialog with a toast
     * (TrackInfoErrorTask), before the empty result shows the item's own info.
     */
    static final class TrackLoadListener implements StreamInfoTask.ResultListener {
        final Radio192078 radio;
        final AudioItem item;

        TrackLoadListener(Radio192078 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int error) {
            switch (error) {
                // Only errors -1 and -3 keep the HTML that could not be used; others are ignored.
                case StreamInfoTask.ERROR_NO_STATUS:
                case StreamInfoTask.ERROR_HTTP:
                    radio.lastBadHtml = html;
                    break;
                default:
                    break;
            }
            radio.handler.post(new TrackInfoErrorTask(radio));
        }
    }

    /**
     * Closes the progress dialog and reports by toast that the track info could not be fetched
     * (moved in from TrackInfoErrorTask.3.java).
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Radio192078 radio;

        TrackInfoErrorTask(Radio192078 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // dialog 3: progress
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the track info dialog from the tags of a file or asset, falling back to empty fields
     * when info is null (moved in from TrackInfoReceiver.2.java).
     */
    static final class TrackInfoReceiver implements TrackInfoListener {
        final Radio192078 radio;
        final AudioItem item;

        TrackInfoReceiver(Radio192078 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // dialog 3: progress, dialog 2: track info
            radio.removeDialog(3);
            // The progress dialog is removed before the track info dialog is shown, so the two
            // never stack.
            radio.trackInfoLoader = null;
            radio.trackInfoTitle = item.title;
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingTrackInfoItem = null;
            radio.showDialog(2);
        }
    }
}
