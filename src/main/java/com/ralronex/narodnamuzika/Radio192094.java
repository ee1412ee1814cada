/*
 * Shows a radio station's track list and controls playback through a bound audio service, keeping
 * a title line, a time display and the play, pause and stop buttons in step with that service. The
 * list is built directly from string-array resources, or, when those resources mark it as
 * expandable, it is loaded or expanded by a playlist manager service. The manager's broadcasts
 * then swap the new list in and hand it to the audio service. Playback broadcasts, received only
 * between onStart and onStop, drive the buttons, the blinking time shown while paused, and the
 * title text. A per-track context menu fetches track info into a dialog, shares the track, sets a
 * ringtone after write-settings and storage permission checks, and issues cache actions. Shuffle
 * and repeat choices are persisted in shared preferences.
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
 * The playlist adapter calls back into this activity: onTrackSelected for a row tap and
 * onCreateTrackContextMenu for a long press. The same instance is passed to the adapter three
 * times in refreshPlaylistView, once for each listener role. The control buttons route through
 * onClick.
 */
public class Radio192094 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Static, so every instance of this activity uses the same checker. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returned as the analytics activity type. It is also lower-cased and suffixed by
     * getAnalyticsEventName, giving "radio_event".
     */
    protected static final String STATS_TYPE = "Radio";

    /**
     * File name sent with every LOAD, SAVE and EXPAND request to the playlist manager, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192094_playlist.json";

    /**
     * Opened by the cache service as soon as cacheConnection reports the binding.
     */
    private static final String CACHED_FILENAME = "Radio192094_cache.dat";

    /**
     * Keys in this activity's private preferences, written together by savePlaybackState. In this
     * class only the list position is read back, by refreshPlaylistView, to restore the scroll
     * position.
     */
    private static final String SAVE_LIST_POSITION = "listIndex";
    private static final String SAVE_PLAYLIST_STATE = "playerState";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";

    /**
     * Request codes that also name which sound to set. The same value travels through
     * requestPermissions and pendingRequestCode, and is mapped to a RingtoneManager type in
     * handleStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the pending storage step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog id of the track info dialog. Built in onCreateDialog and filled from the trackInfo
     * fields in onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id of the indeterminate "getting track info" dialog. Preparing it is what starts the
     * info fetch for pendingTrackInfoItem.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * The list shown in the RecyclerView. It is replaced by manager broadcasts, or by the
     * service's own instance when the two match, so the activity and service then share the
     * current index and state.
     */
    private Playlist playlist = null;
    /**
     * Track whose info is being fetched. It is saved in instance state so onCreate knows a fetch
     * was running, and cleared when a result arrives or the wait dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem = null;

    private Radio192094.CacheSyncTask cacheSyncTask = null;

    /**
     * When true, the first track is started as soon as both the service and the list are ready.
     * onServiceConnected or refreshPlaylistView starts it, whichever sees both first, and clears
     * the flag.
     */
    private boolean autoPlayPending = false;

    /**
     * Decides whether the refresh action stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction = false;
    /**
     * Remembers that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady = false;
    /**
     * Set true when a non-configuration instance is retained and reset on every onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Both service references come from ServiceBinder.serviceReference in the connection callbacks
     * and stay null until binding completes.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;

    /**
     * Receivers are non-null only while registered. onStart registers only when the field is null
     * and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;

    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. start/stopRefreshAnimation check it
     * and otherwise defer through progressWhenReady.
     */
    private MenuItem refreshMenuItem = null;

    /**
     * Views are looked up lazily and cached. Setting trackTitleView or seekBar to null forces a
     * fresh lookup, and updatePlaybackUi only rewrites the title when trackTitleView is null.
     */
    private TextView trackTitleView = null;
    private TextView currentTimeView = null;
    private SeekBar seekBar = null;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Action and track waiting on a permission flow, with -1 meaning none. Each path that finishes
     * or abandons the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY = 0;
    /**
     * True while the track info dialog should be shown. It is saved across recreation and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo = false;

    /**
     * Texts shown in the track info dialog. A null or empty value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoDescription = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;

    private View trackInfoView = null;
    /**
     * swatchColor stays -1 until onToolbarSwatchReady provides one. textColor and accentColor are
     * overwritten by applyToolbarTheme.
     */
    private int swatchColor = -1;
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener progressTracker = null;

    /**
     * audioBindRequested blocks a second bindService while one is outstanding. onStop clears it
     * together with audioBound so the next onStart binds again.
     */
    private boolean cacheBound = false;
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * The running info task, cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Holds the value onError reports for no-status and HTTP failures. isDifferentFromLastHtml
     * compares a stream URI against it to skip repeating a failed request. It is volatile so a
     * write from a task callback is seen on the main thread.
     */
    volatile String lastBadHtml = null;

    /**
     * True when the track resources need expanding by the playlist manager. It governs loading in
     * onCreate and onRestart, and saving in onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * Looked up once from StationInfo; the station name is the share text fallback when no track
     * text is available.
     */
    int stationId = -1;

    /**
     * With these values, the ringtone, notification and alarm entries are never added to the
     * context menu, while share is.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is forced into the action bar with an icon; when false it is
     * removed from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Flipped on every blink tick; the next tick applies the visibility it holds.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Last text given to setTrackTitle. It is saved and restored, and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText = null;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The reference may yield null, which is why later steps check audioService again
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Refreshes the controls straight away, before the playlist reconciliation below; it
            // does nothing unless the service already plays a matching list.
            updatePlaybackUi();
            if (audioService != null)
            {
                // A paused track starts the blinking time display.
                if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // If the service has no list or an empty one, it gets ours. If it holds a matching
            // list, we adopt the service's instance and point the adapter at it so both share the
            // current index. A service playing a different list is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist playerPlaylist = audioService.getPlaylist();
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(playerPlaylist))
                {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                // A pending autoplay starts from track 0 only after the service's playlist has
                // been settled above.
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is opened immediately after binding so cache lookups have data to
            // work on.
            cacheService.openFile(CACHED_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            progressTracker = null;
        }
    };

    /**
     * Does nothing unless the service is playing this activity's list. While a track is playing,
     * it schedules progressUpdater one second ahead. removeCallbacks runs first so repeated calls
     * do not start parallel update chains.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when the view reference was dropped, by onStop or
                // playTrackAt, so a fresh lookup also picks up the current text.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // A position of -1 means the service has none, which is shown as 0:00.
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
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
     * True only when the service exists, this list exists, and the service's list matches it.
     * Broadcast handling and button state depend on this gate.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    // toggles the visibility of the current time text on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on each blink tick. Visibility alternates between visible and invisible. The
            // state-change handler stops the timer and forces the view visible again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling every 1000 ms for as long as the service reports playing; the chain ends
     * on its own once playback stops. It posts on the seek bar when one is known, otherwise on the
     * time view. onStop removes it from both queues.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 from the service means no position; the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int seekPosition = position;
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the menu is not built yet, the request is parked in progressWhenReady.
     * onCreateOptionsMenu calls this again once the refresh item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so an animation asked for before the menu existed will
     * not start later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returning false leaves window coloring to the toolbar swatch path in onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return STATS_TYPE;
    }

    /**
     * Names of classes that count as parents, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the controls and the list, restores the saved state, then chooses how to get the
     * playlist. If the manager is not busy, the list is either loaded through the manager
     * (expandable) or built at once from resources. If the manager is already working, the
     * activity just waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192094_activity_title);

        // The controls come from a stub inflated with the radio_controls layout. NO_ID lets the
        // inflated root keep its own id. If inflation yields nothing, the stub is hidden.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null)
                controlsView.setVisibility(View.GONE);
        }

        // Buttons are looked up after the stub is inflated, so views from the controls layout can
        // be found; each one found gets this activity as click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view is assumed to be in the layout; it is used without a null check here and
        // in later adapter lookups.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationInfo.getIndex(this);
        }

        boolean startedGettingInfo = false;

        // Keys read here must match the ones written in onSaveInstanceState, including the
        // spelling of "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was in progress. The playlist is then
            // requested with a max age of 0 instead of a day.
            if (pendingTrackInfoItem != null)
                startedGettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was on screen, which also refills statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // If the manager is not already loading, this creation decides how the list is obtained.
        // Otherwise a load is under way and its broadcast will supply the list.
        if (!Radio192094_PlaylistManager.isLoading(this))
        {
            // check if the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192094_track_types,
                    R.array.Radio192094_track_files);

            if (playlistExpandable)
            {
                // The max age is 24 * 3600 * 1000 = 86,400,000 ms, one day. While the track info
                // dialog is shown, or its fetch is pending, 0 is passed instead. Either way, the
                // result arrives later as a manager broadcast.
                loadPlaylist(((showingTrackInfo == false) && (startedGettingInfo == false)) ? 24 * (3600 * 1000) : 0);
                needRefreshAction = true;
            }
            else
            {
                // For a list that does not need expanding, the playlist is built synchronously
                // from the four resource arrays and shown at once, with repeat off and the current
                // shuffle order.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192094/radio_playlist_687175_236164_192094";
                builder = builder.withResources(this, R.array.Radio192094_track_files,
                        R.array.Radio192094_track_titles,
                        R.array.Radio192094_track_descriptions,
                        R.array.Radio192094_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On first creation, expandability is computed now. On recreation, the flags restored
            // from the bundle are kept.
            if (savedInstanceState == null)
            {
                // check if the playlist needs expanding
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192094_track_types,
                        R.array.Radio192094_track_files);
            }
            // If an expansion is still running, the spinner resumes, or is deferred until the menu
            // exists.
            if (Radio192094_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Prevent the hardware volume controls from
        // playing a notification sound instead of changing
        // the volume of the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ads load into contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme rather than from a
        // swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Builds share text for a track: the title, then album, artist and year in parentheses, then
     * the URI when the item shows it. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". With no title, only the URI is used. The result always goes through
     * the listening_to format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        String nowPlayingText;
        String album;
        String artist;
        String year;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                text = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                    text = item.uri;
            }
        }

        nowPlayingText = getString(R.string.listening_to, text);
        return nowPlayingText;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu is rebuilt from radio_list_options_menu. Share and refresh are kept or removed
     * according to shareInActionBar and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareInActionBar)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Nested inside the identical outer check, so it always holds here.
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item gives the spinner a target; a request parked in
        // progressWhenReady is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Anything left unhandled, including the two shuffle items, which
     * never set handled, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final Intent intent;
        String text;
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // This entry only shows a toast; it never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop is sent as an intent to the service's stop action rather than as a direct
            // method call.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the list position and playback state before asking the manager to rebuild the
            // list from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the first source that has one: the service's now-playing text
            // (unless it equals no_track), plus the URI if shown; otherwise the list's current
            // item; otherwise the station name.
            case R.id.share:
                text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    final String trackTitle;

                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.showsUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationInfo.getName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return (handled == true) || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local list, then commits it under REPEAT_MODE in the
     * shared AudioActivity preferences. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences savedState = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null)
        {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sets the order on both the local list and the service's list, which may be the same
     * instance, then commits it under PLAYLIST_MODE in the shared preferences.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = order;
        Playlist playerPlaylist = null;
        if (audioService != null)
            playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null)
            playerPlaylist.shuffleMode = order;
        SharedPreferences savedState = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (savedState != null)
        {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service once, with the START action and player type 3, unless a bind is
     * already pending. It then registers the three receivers and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Registered here and unregistered in onStop, so state broadcasts only update the UI while
        // the activity is visible.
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
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Covers the case where the service was already bound and playing before this start.
        updatePlaybackUi();
    }

    /**
     * For an expandable list, starts a save unless the manager is already saving. It also cancels
     * cache syncing, unbinds, unregisters the receivers, and stops all timed UI updates.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192094_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset together so onStart performs a fresh bind after the activity returns.
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Dropping these references makes the next title update re-find the view. Until a seek bar
        // is found again, progressUpdater uses the time view branch.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The info task is cancelled here; pendingTrackInfoItem and the service reference are
        // dropped so nothing runs against a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * For expandable lists, shows an interstitial ad. It then re-expands if the manager last
     * expanded the list, or reloads with a one-day max age if it last saved it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.showInterstitial();
            PlaylistStatus status = Radio192094_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * (3600 * 1000));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read live, and only while the track info dialog is showing.
     * Otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The time view is looked up lazily; if the layout lacks it, the text is dropped silently.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state still
     * carries the text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Lower-cases STATS_TYPE and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return STATS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int track)
    {
        if (track >= 0)
        {
            playTrackAt(track);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id carries the track position and its group id carries the action: 6 is
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the pair.
     * The header falls back to a generic title when the item is missing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // A ringtone entry also needs a telephony-capable device.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track position and the group id selects the action. An id of -1, or an
     * unknown group, goes to the superclass. Groups 11 to 19 are handled here even though this
     * class's menu builder adds only 1 to 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean handled;

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Sound actions first need permission to write system settings. If it is granted,
                // the storage check follows; otherwise the settings screen flow is started with
                // the same request code and position.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(PERMISSION_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(PERMISSION_SET_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(PERMISSION_SET_ALARM, position);
                        else
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                    break;

                // Shares the chosen track's text. A missing playlist or item gives an error toast
                // and no intent.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationInfo.getName(this, stationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the track and opens the waiting dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a downloadable, non-stream track with autoplay on, directly through
                // the bound cache service, or by starting that service with a DOWNLOAD intent when
                // not bound.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.kind.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else
                            {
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

                // Same as the previous case but with autoplay off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.kind.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Both groups simply play the track at this position.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this list and the position is its
                // current track.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets a track's saved progress to 0. For the playing track the service playback
                // is reset too. The rows are redrawn only if something changed.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file, through the bound service or through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly and skip the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtones, telephony. Only then does it send the item, its folder and the
     * RingtoneManager type to SetRingtoneService. Each failure shows its own toast.
     */
    private void startSetRingtone(int trackId, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackId))
                    audioItem = playlist.getItem(trackId);
                if (audioItem != null)
                {
                    if (audioItem.kind.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the position as current and takes the item from the adapter. If the service exists, it
     * hands the service this list and sends a play intent carrying the index. The title view is
     * dropped so updatePlaybackUi refreshes the title. With no service, nothing is started.
     */
    private void playTrackAt(int position)
    {
        AudioItem audioItem = null;

        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(position);
        if ((audioItem != null) && (audioService != null))
        {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, binds with the same play intent; onServiceConnected
            // then updates the UI.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expiration)
    {
        final Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192094_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192094_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed to the manager before the SAVE request is started.
        Radio192094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list. It restores the saved
     * scroll row, defaulting to 0.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192094));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null)
            {
                int listPosition = savedState.getInt(SAVE_LIST_POSITION, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listPosition);
            }

            if (autoPlayPending && (playlist != null) && (audioService != null))
            {
                // start play if necessary
                boolean playerHasPlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay starts track 0 only if the service is preparing, or is paused on a
                // different list. In either case the pending flag is cleared.
                if (audioService.isPreparing() ||
                       (audioService.isPaused() && !playerHasPlaylist))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Seeds the manager with a list built without the resource arrays, then sends the four
     * resource ids so the manager fills it in. The filename goes along with SAVE_AFTER_EXPANDING
     * set. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192094.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192094_PlaylistManager.class);
        // build initial playlist, it will be expanded
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192094/radio_playlist_687175_236164_192094";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio192094_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192094_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192094_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192094_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192094_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Takes the order from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode order = null;

        if (order == null)
        {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (order);
    }

    // hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this activity's own list instance, the index
                // handling below is skipped; only the playback state is copied.
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A service playing an unrelated list is left untouched.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the track it is actually playing,
                    // the index is found by locating that track in the new list: first by item,
                    // then by URI. Example: the service's index is 3 but the playing track sits at
                    // 5 in the new list, so 5 becomes current.
                    if ((index == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to playback broadcasts only when the service plays this activity's list. Each state
     * change ends with the list rows being redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                // The state name is parsed with valueOf; a name that is not a PlaybackState
                // constant throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // While preparing, pause is shown, the blink stops with the time forced
                    // visible, and the time resets to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused is the only state that starts the blinking time display.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Stop resets the seek bar and time, shows play, and stops blinking. It blanks
                    // the title unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    int currentPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. While stopped, any other text is replaced by an
                // empty title unless the current title is already no_track.
                String newTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if ((newTitle == null) || (newTitle.length() == 0))
                {
                    newTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Applies manager results. The loaded or expanded list replaces the local one and is synced
     * into the service. A missing saved list triggers an expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the list is replaced: true when the service has no list or one
                // matching the old local list, so it should receive the new one.
                boolean videoServiceHasPlaylist = false;

                if (audioService != null)
                {
                    Playlist localPlaylist = audioService.getPlaylist();
                    if ((localPlaylist == null) || localPlaylist.matches(playlist))
                        videoServiceHasPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                // The manager exposes its result through a static getter. A null result leaves the
                // current list in place.
                Playlist playlist4Player = Radio192094_PlaylistManager.getCurrentPlaylist();
                if (playlist4Player != null)
                {
                    playlist = playlist4Player;
                    // A freshly loaded list gets repeat off and keeps the current shuffle order.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (videoServiceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink if the service was paused on this list.
                    if (audioService != null)
                    {
                        if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no playlist was loaded, expand the statically-defined playlist
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean videoServiceHasPlaylist = false;

                if (audioService != null)
                {
                    Playlist localPlaylist = audioService.getPlaylist();
                    if ((localPlaylist == null) || localPlaylist.matches(playlist))
                        videoServiceHasPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist playlist4Player = Radio192094_PlaylistManager.getCurrentPlaylist();
                // Unlike the load case, no save is started here; the expand request was sent with
                // SAVE_AFTER_EXPANDING set.
                if (playlist4Player != null)
                {
                    playlist = playlist4Player;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (videoServiceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.ralronex.narodnamuzika.Radio192094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf. Only ERROR_EXPANDING changes anything
                // here: it stops the spinner.
                String status_name = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status_name != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background. The activity field must be set
     * before execute. doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio192094 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Without a playlist or a bound cache service, there is nothing to reconcile and the
            // result is false.
            if ((activity.playlist == null) || (activity.cacheService == null))
            {
                if ((activity.playlist != null) && (activity.cacheService == null))
                {

                }
                return (new Boolean(false));
            }

            AudioItem playingItem;
            boolean dataChanged = false;

            // Cache settings are read once per run, so a change mid-run does not affect this pass.
            boolean keepFiles = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // if the service is active then get the items that are playing or paused
                boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another list, comparisons use AudioItem.empty();
                // isPlaylist is then false, so no row is treated as the playing track.
                if (isPlaylist)
                    playingItem = activity.audioService.getCurrentItem();
                else
                    playingItem = AudioItem.empty();
                int size = activity.playlist.size();
                // Each loop checks isCancelled, so onStop's cancel ends the scan early.
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String audioUri = audioItem.uri;
                    boolean isTrack = audioItem.isSameAs(playingItem);
                    if (activity.cacheService.hasItem(audioUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                        if (cacheItem.downloaded)
                        {
                            // check if it still exists; if not then set its downloaded flag to false
                            String fromUri = audioUri;
                            boolean fileExists;
                            fileExists = false;
                            // With caching disabled, fileExists stays false, so every entry marked
                            // downloaded is reset to not downloaded.
                            if (keepFiles && (activity.cacheService != null))
                            {
                                if ((fromUri != null) && (fromUri.length() > 0))
                                {
                                    String cachePath = activity.cacheService.getPath(fromUri);
                                    File file = new File(cachePath);
                                    fileExists = file.exists();
                                }
                            }
                            if (!fileExists)
                            {
                                activity.cacheService.setDownloaded(audioUri, false);
                                dataChanged = true;
                            }
                        }
                        // check if it needs downloading; if so then queue it
                        CacheItem.CacheState status = cacheItem.state;
                        // Queued entries are sent for download, without autoplay, only when
                        // auto-download is on and the track is downloadable and not a stream.
                        if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                        {
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream())
                            {
                                activity.cacheService.requestDownload(audioItem.uri, false, false);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                        {
                            // it's playing
                            if (!isPlaylist || !isTrack)
                            {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }
                    // The current track's cache status follows the service: streaming or playing
                    // while playing, paused while paused.
                    if (isPlaylist && isTrack)
                    {
                        // it's playing
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                dataChanged = true;
                            }
                            else
                            {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                dataChanged = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                            dataChanged = true;
                        }
                    }
                }
            }
            else
            {
                // if the service is not active then just check if there are any items that have been deleted
                int size = activity.playlist.size();
                // Without the service, only the downloaded-file check runs.
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String audioUri = audioItem.uri;
                    if (activity.cacheService.hasItem(audioUri))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                        if (cacheItem.downloaded)
                        {
                            // check if it still exists; if not then set its downloaded flag to false
                            String fromUri = audioUri;
                            boolean fileExists;
                            fileExists = false;
                            if (keepFiles && (activity.cacheService != null))
                            {
                                if ((fromUri != null) && (fromUri.length() > 0))
                                {
                                    String cachePath = activity.cacheService.getPath(fromUri);
                                    File file = new File(cachePath);
                                    fileExists = file.exists();
                                }
                            }
                            if (!fileExists)
                            {
                                activity.cacheService.setDownloaded(audioUri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;

            // The rows are redrawn only for an uncancelled run that changed at least one entry.
            if (!this.isCancelled() && (dataChanged == true))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. If a list exists, it
     * also stores the list's playback state name and current index. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        int listIndex, currentTrack;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null)
            {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null)
                {
                    editor.putInt(SAVE_LIST_POSITION, listIndex);
                    if (playlist != null)
                    {
                        String playback = playlist.playbackState.name();
                        editor.putString(SAVE_PLAYLIST_STATE, playback);
                        currentTrack = playlist.getCurrentIndex();
                        editor.putInt(SAVE_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With -1, the text color comes from the toolbar theme attribute; otherwise the given color is
     * used. The accent is derived from the same theme. The play, pause and stop icons and the two
     * text views are then tinted with the text color.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int textColorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textColorResId != 0)
            {
                Context textColorTheme = ThemeUtils.getThemedContext(this, textColorResId);
                textColor = ThemeUtils.getTextColor(textColorTheme);
            }
        }
        else
        {
            textColor = swatchColor;
        }

        accentColor = textColor;
        int accentColorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentColorResId != 0)
        {
            Context accentColorTheme = ThemeUtils.getThemedContext(this, accentColorResId);
            accentColor = ThemeUtils.getAccentColor(accentColorTheme, textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(textColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Pause is shown only when isPlaying is true and the service plays this list; in every other
     * case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = false;

        if (isPlaying && isPlaylistPlaying())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;

            int viewId = view.getId();
            // Plays the list's current index, or 0 when there is no list. The list and player type
            // are set on the service before the play intent is sent.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows are redrawn, without starting playback.
                boolean playlistIsPlaying = isPlaylistPlaying();
                if (playlistIsPlaying)
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                boolean playlistIsPlaying = isPlaylistPlaying();
                if (playlistIsPlaying)
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle. Any order other than SEQUENTIAL counts
                // as shuffled and switches to sequential.
                shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves on from the playlist's current repeat mode.
                repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, showing a toast for each new mode.
                switch (repeatMode)
                {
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

    /**
     * False for null, so a stream with no URI is never sent for lookup.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Empty messages are ignored. The reused toast is retexted and shown again, replacing any
     * visible one.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The list position and playback state are saved on every pause, not just on stop.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The controls background is painted only for a real swatch. The theme is reapplied with
     * statusColor, where -1 again means the colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarTheme(statusColor);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running task and removes the dialog, but
                // only when a task exists; otherwise nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the info task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. Each section's heading,
        // line and text are hidden together when its field is empty.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                View headerView, lineView;
                View scrollView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                // set up artist info section
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // set up album info section
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // set up year info section
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // set up shoutcast info section
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // set up description info section
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // scroll to the last position if there was one
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalView = (ScrollView) scrollView;
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finalView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the wait dialog starts the fetch, with one of three routes: a stream goes
            // to StreamInfoTask, a local asset to AssetInfoTask, and anything else to
            // RemoteInfoTask. Each route ends by showing the info dialog or an error toast.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null)
            {
                if (pendingItem.kind.isStream())
                {
                    // check that we haven't just tried this one
                    if (isDifferentFromLastHtml(pendingItem.uri))
                    {
                        pendingTrackInfoItem = pendingItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackResult result)
                            {
                                showTrackInfo(pendingItem, result);
                            }

                            // Codes -1 and -3 keep the failing page in lastBadHtml; every failure
                            // closes the waiting dialog with a toast (the pieces Radio192094$15
                            // and $18).
                            @Override
                            public void onError(String html, int type)
                            {
                                switch (type)
                                {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = html;
                                }
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio192094.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                    }
                    else
                    {
                        // A stream matching the last failed value skips the network request and
                        // shows the dialog with an empty result.
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // Fills the tags of the file (the piece Radio192094$16); without them
                        // the fields are blanked, not left from the previous track.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // The task state is cleared before the dialog is switched, so a later
                            // prepare does not reuse a finished task.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened relative to the list's folder. Example: folder "music" and
                    // URI "a.mp3" open "music/a.mp3"; an empty or missing folder uses the URI
                    // alone.
                    if (pendingItem.isLocalAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String fromUri = pendingItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if ((path != null) && !"".equals(path))
                                fromUri = path + "/" + fromUri;
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item, for example after a cancelled fetch, the wait dialog is
                // dismissed on the next main-thread turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task state at once, then fills the dialog fields on the main thread. With a real
     * result, the song title is appended after two line breaks, and the listener and bitrate lines
     * fill the shoutcast section. Artist, album and year are always blanked.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String lineBreaks = System.getProperty("line.separator");
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result and the shared empty result are both treated as no stream
                    // data.
                    if ((result != null) && (result != TrackResult.empty()))
                    {
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreaks + lineBreaks + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; zero reads as offline.
                        String onlineStatus = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = onlineStatus + lineBreaks +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreaks +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreaks +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreaks +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The request code chooses the RingtoneManager type. A cancelled request arrives with an empty
     * result array and does nothing. The pending values are cleared after every code, including
     * unknown ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id in which;
     * dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener btnListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request. If storage permission is missing, the system request is made directly,
     * or after a rationale dialog, and the result returns through onRequestPermissionsResult. If
     * permission is already granted, the sound is set at once and the pending values are cleared.
     */
    private void handleStoragePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // the request code identifies the caller, not the required permission
                                        ActivityCompat.requestPermissions(Radio192094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_SET_RINGTONE:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package; the outcome returns through
     * onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // Returning with write access continues to the storage step, using the saved
                // request code and track. Without write access, the pending request is dropped.
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings permission, so this always
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            status = Settings.System.canWrite(this);
        return status;
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return (typeName);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
