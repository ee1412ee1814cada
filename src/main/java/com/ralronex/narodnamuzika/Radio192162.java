/*
 * Drives a radio playlist screen: it gets a playlist of tracks, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it play, pause, stop, previous and next
 * intents. onCreate either builds the playlist directly from resource arrays or asks
 * Radio192162_PlaylistManager to load or expand it, and the result comes back through
 * PlaylistManagerReceiver. onStart binds the service and registers the broadcast receivers, and
 * onStop undoes both. The playlist field and the bound audioService are the shared state that many
 * methods check, and isPlaybackActive decides whether the service is playing this screen's
 * playlist. Context menu actions share track text, manage cached downloads, set sounds through a
 * write-settings and storage permission chain, and open a track info dialog that background info
 * tasks fill in.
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
 * Acts as the click listener for the now-playing buttons and as the PlaylistAdapter's track click
 * and context menu listener, which is why updatePlaylistAdapter passes this activity to the
 * adapter. Lifecycle, menu and dialog hooks from AndromoActivity and Activity are overridden
 * below.
 */
public class Radio192162 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    /** Used to check whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Value passed to AppInfo when building the share text */
    int defaultThemeColor = -1;

    /** toolbar behind now playing view */
    private int toolbarColor;

    /** Text for track title / status text view, when present */
    private String statusText;

    /** Library activity receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Like audioReceiver, these are created and registered in onStart and unregistered and set
     * back to null in onStop. A null field means "not registered", which is how onStart avoids
     * registering the same receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so no cache status pass keeps running
     * against a stopped activity.
     */
    private CacheStatusTask metadataTask;

    /** In progress trackInfoView task */
    TrackInfoTask trackInfoTask;
    /** Set when the track info dialog is open */
    boolean showingTrackInfo;
    /** Track for trackInfoView task which is executing */
    AudioItem trackInfoItem;
    /** trackInfoView dialog */
    private View trackInfoView;
    /** trackInfoView dialog title text */
    String trackInfoTitle;
    /** trackInfoView dialog album text */
    String trackInfoAlbum;
    /** trackInfoView dialog artist text */
    String trackInfoArtist;
    /** trackInfoView dialog year text */
    String trackInfoYear;
    /** trackInfoView dialog shoutcast info text */
    String trackInfoShoutcast;
    /** trackInfoView dialog description text */
    String trackInfoDescription;
    /** trackInfoView dialog scroll Y position */
    int trackInfoScrollY;
    /** Last html */
    volatile String lastTrackHtml;

    /** True if this is a playlist which can be manually expanded */
    private boolean playlistExpandable;
    /** True if playlist should auto start */
    private boolean autoStartPending;
    /** True if retaining instance for config change */
    private boolean retainingInstance;

    /** Reference to view containing list of tracks */
    protected RecyclerView recyclerView;

    /** Layout manager used by recyclerView */
    protected LinearLayoutManager layoutManager;

    /** Toolbar refresh item */
    private MenuItem refreshItem;
    /** Start progress when action view is ready */
    private boolean startProgressWhenReady;
    /** True if need to add a refresh action to Action Bar */
    private boolean needRefreshAction;

    /** Reference to current playlist */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects, so it never outlives the connection it belongs
     * to.
     */
    private CacheListener cacheSession;

    /** Title View for track */
    private TextView trackTitleView;

    /** Connection to service */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or the unbind in
     * onStop. serviceBinding is set as soon as bindService is called, so onStart does not issue a
     * second bind while the first is still pending. onStop clears both flags.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /** Cache service */
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by the cacheConnection callbacks.
     */
    private boolean cacheBound;

    /** Dialog ids */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. Showing the progress
     * dialog is what starts a track info lookup in onPrepareDialog, and the lookup then swaps it
     * for the info dialog.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_PROGRESS = 3;

    /** Player type used when talking to the audio service */
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87% opacity). It is the starting value of both
     * toolbar text color fields until applyToolbarColors resolves a theme or swatch color.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    /**
     * Request codes for the three sound types. The same value travels through requestPermissions,
     * pendingRequestCode and onRequestPermissionsResult, where it selects the RingtoneManager
     * type. WRITE_SETTINGS_PERMISSION is used only as the startActivityForResult code that
     * onActivityResult checks.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    // The request code used to ask for permissions.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound request is waiting for a
     * permission. -1 means nothing is pending. Both fields are reset after grant, denial, cancel
     * or the negative button, so onActivityResult does not resume a request the user already
     * abandoned.
     */
    private int pendingTrackIndex = -1;

    // Player mode to use when playing files
    private PlayerMode streamMode = PlayerMode.STREAM;

    // Toast used to give player feedback on actions
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Looked up once in onCreate and filled lazily in updatePlayPauseButtons if still null. Play
     * and pause are never visible together; stop stays visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Resolved colors to use on top of toolbar */
    private int toolbarTextColor = DEFAULT_TEXT_COLOR;
    /**
     * Set by applyToolbarColors from the toolbar theme's accent, with toolbarTextColor as its
     * starting point.
     */
    private int resolvedTextColor = DEFAULT_TEXT_COLOR;

    /**
     * Joined with the lowercased activity type by getEventName, giving "radio_event".
     */
    private static final String EVENT_SUFFIX = "_event";

    // Flags
    private boolean serviceBindingUnused = false;
    /**
     * The ringtone, notification, alarm and share context menu entries are added only when their
     * flag is true, and handleContextItem checks the same flag again before acting. With these
     * initial values, only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, the share menu item is forced to show as a toolbar action; when false, it is
     * removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each progressBlinker tick, so consecutive ticks alternate between showing and
     * hiding the elapsed time.
     */
    private boolean blinkOn = false;

    // Handler for UI progress events
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then or if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs after bindService succeeds. It adopts the service, refreshes the now-playing views,
        // restarts blinking if paused, and reconciles the two playlists. It is the point where a
        // pending auto start can finally send a play intent.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Query player and restore state
            updateNowPlaying();

            // Blink the elapsed time while paused
            if (audioService != null) {
                // A paused service playing this playlist restarts the blinker, because onStop
                // stopped it. A service playing another screen's playlist leaves the time display
                // alone.
                if (isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            // Compare service playlist to ours (the service may outlive config changes) and
            // tell the playlist adapter about it...
            if (playlist != null && (audioService != null)) {
                // The playlists are compared with matches, not identity, because the service can
                // outlive this activity across configuration changes.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Publish service playlist to users of this activity
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // On a match, the activity adopts the service's Playlist object, so later
                    // current-index changes and isSameObject checks in syncServicePlaylist act on
                    // one shared object. If the service holds a different non-empty playlist,
                    // neither side changes and this screen stays detached until the user plays a
                    // track here.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Auto start playback if necessary
                if (autoStartPending) {
                    // playTrack needs a bound service to send the play intent. That is why a
                    // pending auto start is resolved here as well as in updatePlaylistAdapter,
                    // whichever of the two happens with both the service and the playlist ready.
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null, so null checks on audioService alone do not detect a lost connection.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache service is told to use a cache file named with this activity's prefix as
            // soon as it connects.
            audioCacheService.openFile("Radio192162_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    /** Blinks the play time display */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    /**
     * A self-rescheduling one-second tick. Each run reads the service position, updates the seek
     * bar and elapsed text, and posts itself again only while the service is playing, so the chain
     * ends by itself after pause or stop. It is posted on seekBar when that exists, otherwise on
     * currentTimeView, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Only update progress if the audio service is not null.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when there is no position. That case shows "0:00"
                    // rather than a formatted negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setElapsedText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update progress again in 1 second while playing.
                        int progressTimeout = ((int) DateUtils.SECOND_IN_MILLIS);
                        seekBar.postDelayed(progressRunnable, progressTimeout);
                    }
                } else {
                    // Same update when there is no seek bar; the elapsed text alone carries the
                    // position.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setElapsedText(TimeFormatter.format(progress));
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        int progressTimeout = ((int) DateUtils.SECOND_IN_MILLIS);
                        currentTimeView.postDelayed(progressRunnable, progressTimeout);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event key from the lowercased type "radio" and EVENT_SUFFIX.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + EVENT_SUFFIX;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192162_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflate main layout
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker, called with this activity
        // and the "material" argument.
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
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // A primaryColor of -1 means the swatch gave no color, so the controls keep their
        // background. primaryDarkColor is passed on as the text color; -1 there makes
        // applyToolbarColors fall back to the toolbar theme's text color.
        if (primaryColor != -1) {
            // Set toolbar color
            toolbarColor = primaryColor;

            // Set background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Set text color of the controls presented on top of the toolbar layout
        applyToolbarColors(primaryDarkColor);
    }

    /**
     * Applies the text color to the controls shown on top of the toolbar
     * @param textColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int textColor) {
        // First resolves toolbarTextColor from the argument or, for -1, from the toolbar theme. If
        // that theme attribute resolves to 0, the previous value is kept, which starts as
        // DEFAULT_TEXT_COLOR.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        resolvedTextColor = toolbarTextColor;
        // resolvedTextColor starts as the text color and is replaced by ThemeUtils.getAccentColor
        // of the themed context when a toolbar theme exists, with the text color passed as its
        // second argument.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping the icon's alpha
            // shape, so the play, pause and stop glyphs take the toolbar text color.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the radio controls into the stub, wires the buttons and the list, and restores
        // dialog and title state from the bundle. It then either builds the playlist from
        // resources, asks the playlist manager to load a saved one, or waits for a load already in
        // progress. The service is bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Radio192162_activity_title);

        // Get music controls view stub
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            // Specify the layout to inflate
            musicStub.setLayoutResource(R.layout.radio_controls);

            // A view stub can have only one inflate event, thus
            // setting its inflated ID to NO_ID will allow it to be
            // inflated more than once
            musicStub.setInflatedId(View.NO_ID);

            // Inflate the ViewStub
            View inflated = musicStub.inflate();

            // Get rid of the music controls view stub if we were unable to inflate the layout
            if (inflated == null) {
                // Hides the stub so it takes no space when inflation produced nothing.
                musicStub.setVisibility(View.GONE);
            }
        }

        // Set listener on play button
        if (playButton == null) {
            // Each button is looked up once and reused. A missing view leaves the field null, and
            // the click wiring is skipped.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initiate RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not resize the view itself, so item
        // updates do not force a layout of the whole list.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. StationInfo.getIndex supplies the value that the share code later
        // passes to StationInfo.getName for the fallback text.
        if (defaultThemeColor == -1) {
            defaultThemeColor = StationInfo.getIndex(this);
        }

        // Becomes true when the bundle shows an open info dialog or an info request in flight.
        // Such a restore asks for the saved playlist with a maximum age of 0 instead of a day.
        boolean starting = false;
        // Restore state if needed
        if (savedInstanceState != null) {
            // Restore trackInfoView dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
            // for lastTrackHtml. A missing key yields null, false or the given default.
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            starting = showingTrackInfo || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is reapplied; otherwise the title view keeps its layout
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refreshing state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation, so the auto start checks in onServiceConnected and
        // updatePlaylistAdapter act only if the flag is set true afterwards.
        autoStartPending = false;
        // When the playlist manager is idle, this pass decides how the playlist is obtained. When
        // it is busy loading or expanding, the result will arrive through PlaylistManagerReceiver,
        // and this pass only restores the refresh state.
        if (!Radio192162_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and track files arrays. An expandable
            // playlist goes through the manager service; a plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192162_track_types,
                    R.array.Radio192162_track_files);
            if (playlistExpandable) {
                // A refresh action needs to be added to the menu when it is created
                needRefreshAction = true;

                // Use existing playlist if it is recent
                loadPlaylistIfStale(!showingTrackInfo && !starting ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, so the adapter can be attached before the service connects.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio192162/radio_playlist_687175_236164_192162";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio192162_track_files,
                        R.array.Radio192162_track_titles,
                        R.array.Radio192162_track_descriptions,
                        R.array.Radio192162_track_types
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistMode falls back to SEQUENTIAL while both playlist and audioService
                // are still null.
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                // Records which activity class owns the playlist.
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();

                updatePlaylistAdapter();
            }
        } else {
            // Only a fresh launch recomputes expandability here; a recreated activity already
            // restored playlistExpandable and needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                // A refresh action may need to be added to the menu when it is created
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192162_track_types,
                        R.array.Radio192162_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192162_PlaylistManager.isExpanding(this)) {
                // The manager is expanding, so the refresh animation is shown now, or once the
                // menu exists. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
                startRefreshAnimation();
            }
        }

        // Allow user to change the volume with these device buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, contentAdLayout);

        // Remember current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the text color from the toolbar theme before any swatch arrives;
        // onToolbarSwatchReady may overwrite it later.
        applyToolbarColors(-1);
    }

    /**
     * Called when a track in the list is clicked
     *
     * @param position the position within the list of the item selected
     */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each menu item uses its group id to encode the action and its item id to carry the track
        // position; onContextItemSelected reads both back and hands them to handleContextItem.
        // Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem itemChosen = playlist.getItem(position);
            if (itemChosen != null) {
                menu.setHeaderTitle(itemChosen.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, while notification and alarm sounds do not.
            if (ringtoneAllowed && hasCellularTelephony()) {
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

    /**
     * Second step of the sound chain, after write-settings access. It records the request, then
     * does one of three things: sets the sound now if WRITE_EXTERNAL_STORAGE is granted, shows a
     * rationale dialog whose OK requests the permission, or requests it directly. A later grant
     * arrives in onRequestPermissionsResult with the same code. Example: an alarm request for
     * track 4 with permission held calls setRingtoneFromTrack(4, TYPE_ALARM) and clears the
     * pending fields.
     */
    private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        // Check if permissions are already granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation, then try again.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener runs later, so it reads pendingRequestCode rather
                                // than the method parameter. The field still holds the code set
                                // above unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio192162.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // showPermissionDialog wires this listener to both buttons, so the
                            // negative button lands here and drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch abandons the request
                        // just like Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     okListener,
                                     cancelListener);
            } else {

                // No explanation needed, we can request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);

                // result of the request is indicated below with callback
                // onRequestPermissionsResult()
            }
        } else {
            // We do have permission so set the ringtone
            switch (permissionRequestCode) {
                case RINGTONE_PERMISSION: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The callback carries only the request code, so the track comes from pendingTrackIndex
        // saved before the request. A cancelled request has empty result arrays, which the length
        // check turns into a no-op. The pending fields are cleared whatever the outcome, including
        // for codes handed to the superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Called by StreamResultListener and by the fallback paths in onPrepareDialog. It clears the
     * running task at once and posts the dialog work to the handler, so removing the progress
     * dialog and showing the info dialog happen after any dialog preparation in progress has
     * finished. The posted work builds the title and listener statistics text, resets artist,
     * album and year, and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove progress dialog
                    removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);

                    // Convert result to info text
                    if ((trackResult != null) && (trackResult != TrackResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Station A" with song title "Song B" gives "Station
                        // A", two line separators, then "Song B"; with no song title, only
                        // "Station A" is shown.
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = ((trackResult.status != 0) ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show trackInfoView dialog
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Used to avoid retrying http requests when page can't be displayed
     * @param htmlUrl an html url
     * @return true if htmlUrl isn't null and doesn't equal the previous one
     */
    private boolean hasNewHtml(String htmlUrl) {
        // Example: with lastTrackHtml "x", the url "x" gives false and "y" gives true; a null url
        // gives false. lastTrackHtml is set by StreamResultListener.onError and restored from the
        // bundle.
        return (htmlUrl != null) && (!htmlUrl.equals(lastTrackHtml));
    }


    /**
     * Handles a context menu item of the track list
     * @return true if the group was handled
     */
    private boolean handleContextItem(int groupId, int position) {
        // Dispatches on the group id, with position as the playlist index. Each known group
        // returns true even when its guard skips the action, so the superclass sees only unknown
        // groups, which return false.
        switch (groupId) {
            case 6: {
                // Track info
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.kind.isStream();
                        trackInfoItem = item;
                        // Showing the progress dialog starts the lookup: onPrepareDialog reads
                        // trackInfoItem and launches the matching info task.
                        showDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            case 1: {
                // Each sound type checks its allow flag and then needs write-settings access
                // first. Without it, requestWriteSettingsAccess sends the user to system settings,
                // and onActivityResult resumes with setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsAccess(RINGTONE_PERMISSION, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsAccess(NOTIFICATION_PERMISSION, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsAccess(ALARM_PERMISSION, position);
                    }
                }
                return true;
            }
            case 4: {
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemChosen = playlist.getItem(position);
                        if (itemChosen != null) {
                            // The share text is the track description, with the station name from
                            // StationInfo as a fallback when that text is empty. It is sent as
                            // plain text through ACTION_SEND, which lets the user pick the target
                            // app.
                            String messageText = describeTrack(itemChosen);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        StationInfo.getName(this, defaultThemeColor));
                            }
                            String subject = messageText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Streams and non-downloadable items are skipped. With the cache service
                    // bound, the request goes straight to it; otherwise an intent starts
                    // AudioCacheService with the uri. The autoplay flag is the only difference
                    // between groups 11 and 12.
                    if ((item != null) && item.isDownloadable() && !item.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the track at the position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    // Reached only when the service is playing this playlist and the position is
                    // its current track, so a pause or stop chosen from a menu opened on another
                    // row does nothing.
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Resets the track's saved progress to 0. For the service's current track of this
                // playlist it also resets playback; for any other track only the cache progress is
                // cleared, which needs the cache service. The list is redrawn only when something
                // changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts AudioCacheService with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent removeIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    private boolean canWriteSettings() {
        boolean allowed;
        // Since API 23 (M), WRITE_SETTINGS is a special access the user grants in system settings.
        // Older versions grant it through the manifest, so they return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean hasCellularTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE,
        // such as on a Wi-Fi-only tablet, returns false.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * First step of the sound chain when write-settings access is missing. It stores the request,
     * explains it, and on OK opens the system Modify System Settings screen with
     * WRITE_SETTINGS_PERMISSION as the result code. onActivityResult then rechecks access and
     * continues.
     */
    private void requestWriteSettingsAccess(int permissionRequestCode, int trackIndex) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show "Modify System Settings" screen with this app on top.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's own
                                // toggle instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));

                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener,
                cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal without a
        // button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. Access is rechecked with canWriteSettings; success resumes the
        // stored request through the storage permission step, and failure drops it.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            // Returned from request to change settings, try again
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play resends the playlist and starts at the playlist's current index, or at 0
            // without a playlist. Unlike playTrack, it neither clears autoPlay nor binds, so it
            // does nothing until the service is connected.
            if (id == R.id.play) {
                // Create a Intent to pass to the AudioService
                if (audioService != null) {
                    // Send new playlist to audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio192162.this,
                            audioService.getClass());
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            RADIO_PLAYER_TYPE);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause) {
                // Create a Intent to pass to the AudioService
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if ( id == R.id.stop) {
                // Create a Intent to pass to the AudioService
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if ( id == R.id.prev) {
                // Previous button was clicked
                if (isPlaybackActive()) {
                    // Create a Intent to pass to the AudioService
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( id == R.id.next) {
                // Next button was clicked
                if (isPlaybackActive()) {
                    // Create a Intent to pass to the AudioService
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms the new one with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or repeat mode counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected;
        // The item id carries the track position. -1 goes straight to the superclass; otherwise
        // handleContextItem gets the first chance, and the superclass only sees groups it did not
        // handle.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            selected = handleContextItem(groupId, position) || super.onContextItemSelected(item);
        } else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    private void setElapsedText(String timeText) {
        // The time view is looked up lazily, because onStop or a missing layout can leave the
        // field null.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String updatedTitle) {
        // statusText is stored even when no view is found, so onSaveInstanceState can restore the
        // title after recreation.
        statusText = updatedTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(updatedTitle);
        }
    }

    /**
     * Starts the audio service playing the track of the index specified.
     * @param trackIndex the track in the activity's list to play
     */
    private void playTrack(int trackIndex) {
        // Moves the playlist's current index. Then, if the adapter has an item at that index and
        // the service is bound, it hands the playlist to the service and starts it at that index.
        // Example: tapping row 2 sets the current index to 2 and sends a play intent with
        // TRACK_INDEX 2.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Send new playlist to audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // Start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio192162.this,
                    audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clear track title view reference
            trackTitleView = null;

            // Bind to service if necessary
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object. It then stores the mode under PLAYLIST_MODE in the shared AudioActivity preferences
     * with a synchronous commit and shows a toast when a message is given. The options menu items
     * pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode desiredMode, String toastMessage) {
        Playlist savedPlaylist = playlist;
        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = desiredMode;
        }
        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = desiredMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", desiredMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the activity's playlist first, then from the service, and is
        // SEQUENTIAL when neither exists.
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

    /**
     * Same pattern as setShuffleMode, storing the mode under REPEAT_MODE in the same preferences
     * file.
     */
    private void setRepeatMode(Playlist.RepeatMode desiredMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(desiredMode);
        }
        if (playlist != null) {
            playlist.repeatMode = desiredMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", desiredMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showToast(String toastMessage) {
        // One Toast is reused, so rapid presses replace its text instead of queueing a toast per
        // press.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // Create toast if needed
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // Update toast text and show
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Gets Ringtone type name
     * @param ringtoneType  RingtoneManager.TYPE_RINGTONE,
     *                      RingtoneManager.TYPE_NOTIFICATION, or
     *                      RingtoneManager.TYPE_ALARM.
     * @return the name
     * @exception java.lang.IllegalArgumentException if ringtoneType is invalid
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        // Used to fill the error messages in setRingtoneFromTrack.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneName;
    }

    /**
     * Sets ringtone from track at indicated position
     * @param trackIndex the track, of library track list, to use for ringtone
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks storage, playlist, index and item type, then hands the item, the playlist folder
        // and the ringtone type to SetRingtoneService, which does the actual work. Live streams
        // cannot be used, and a ringtone (but not a notification or alarm sound) also needs
        // telephony. Each failure shows a long toast. MEDIA_MOUNTED means shared storage is
        // readable and writable; any other state blocks all three types.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service plays this activity's playlist;
        // otherwise play is shown, so playback started from another screen shows play here.
        boolean showPause = (playing) && (isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and player state on each pause, so updatePlaylistAdapter
        // can restore the scroll later.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; the retained object itself
        // is left to the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Query player and restore state
     */
    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. It sets the title only when no
        // title view is cached, shows the elapsed time (or "0:00" without a track), and matches
        // the play and pause buttons to the service.
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int elapsedTime = audioService.getPosition();
                if (elapsedTime != -1) {
                    setElapsedText(TimeFormatter.format(elapsedTime));
                } else {
                    setElapsedText("0:00");
                }
                // Starts the one-second progress chain, removing any chain still queued.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    int delayTime = ((int)DateUtils.SECOND_IN_MILLIS);
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, delayTime);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the elapsed time blinking and makes it visible
     */
    private void stopProgressBlinker() {
        // Acts only when currentTimeView has been looked up, and leaves the view visible whichever
        // blink phase it was in.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the service's state, position, now-playing text, track and error broadcasts
     * registered in onStart. Every one of them is ignored unless isPlaybackActive, so broadcasts
     * about another screen's playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                    // throws for anything else, including null.
                    switch (AudioService.PlaybackState.valueOf(playerStateExtra)) {
                        // A new track is starting: show its text, show pause, stop blinking and
                        // reset the progress to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            break;
                        }
                        // The title is cleared unless it already shows the no_track text, which is
                        // kept.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedText("0:00");
                            updatePlayPauseButtons(false);
                            stopProgressBlinker();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateNowPlaying restarts the one-second progress chain that ended
                            // when playback paused or stopped.
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopProgressBlinker();
                            break;
                        }
                        case Paused: {
                            // The progress chain ends by itself once isPlaying is false, so the
                            // blinker takes over the frozen time display.
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each handled state change redraws the list, so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int currentPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setElapsedText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String updatedTitle = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, non-empty text blanks the title
                    // unless it currently shows no_track. Example: stopped with title "Song A" and
                    // new text "Song B", the title becomes "".
                    if ((updatedTitle == null) || (updatedTitle.length() == 0)) {
                        updatedTitle = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                updatedTitle = "";
                            }
                        }
                    }
                    setTrackTitle(updatedTitle);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on track change
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the current track, if it still exists in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Set player state
                newPlaylist.playbackState = audioService.getState();
            }

            // Send to audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Broadcast receiver that notifies application when playlist service state changes
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or one matching the old playlist, meaning the service was following
                // this screen and should take the new one.
                boolean compareWithServicePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old playlist's shuffle mode carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio192162_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update playlist adapter
                    updatePlaylistAdapter();

                    // Save playlist
                    savePlaylist();

                    if (compareWithServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Update player
                    updateNowPlaying();
                    if ((audioService != null) &&
                            (isPlaybackActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load a playlist, so expand it
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compareWithServicePlaylist =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio192162_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update playlist adapter
                    updatePlaylistAdapter();

                    if (compareWithServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do on save
            } else if ("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra must be a PlaylistStatus name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Stop refresh animation
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone service actions are received but cause no change on this screen.
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts the refresh animation on the refresh menu item, or once the item is ready
     */
    private void startRefreshAnimation() {
        // If the toolbar item exists, its action view is expanded now; otherwise the request is
        // remembered so onCreateOptionsMenu starts it once the item is found.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation on the refresh menu item
     */
    private void stopRefreshAnimation() {
        // Clears the pending flag too, so a menu rebuilt later does not restart the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Loads the saved playlist if it is not older than the given age
     * @param maxAgeMillisecs the maximum age desired
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Asks the manager service to load Radio192162_playlist.json and passes the age limit
        // through for the manager to apply. The outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.action.LOAD",
                null, this, Radio192162_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192162_playlist.json"
        );
        playlistIntent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
        );
        startService(playlistIntent);
    }

    /**
     * Performs an automatic expansion of playlist
     */
    private void refreshPlaylist() {
        // Seeds the manager's current playlist with one built from the same path and modes as
        // onCreate but without the resource arrays. The array resource ids then travel in the
        // intent for the manager to expand, and SAVE_AFTER_EXPANDING asks it to save the result.
        // PLAYLIST_EXPANDED reports back; the refresh animation starts right away.
        Intent playlistIntent = new Intent("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192162_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio192162/radio_playlist_687175_236164_192162";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        Radio192162_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192162_track_files);
        playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192162_track_titles);
        playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192162_track_descriptions);
        playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192162_track_types);
        playlistIntent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192162_playlist.json"
        );
        playlistIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Start animation again
        startRefreshAnimation();
    }

    /**
     * Update the playlist adapter in response to PlaylistManager completion of playlist load or expansion
     */
    private void updatePlaylistAdapter() {
        // Creates the adapter on first use, passing this activity for its context and listener
        // arguments, and later only swaps the playlist. It then restores the scroll from
        // "listIndex" (0 when unset) and resolves a pending auto start.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_radio192162
                        ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list position we might have saved earlier
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int storedListIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(storedListIndex);
                }
            }

            // The auto start fires when the service is stopped, or paused on a different playlist;
            // a service paused on this playlist stays paused. Once the service is bound the flag
            // is cleared either way.
            if (autoStartPending && (playlist != null) && (audioService != null)) {
                boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && (!sameAsServicePlaylist))) {
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    private void savePlaylistPosition() {
        // -1, meaning no fully visible row (for example an empty list), is stored as 0. These keys
        // go to this activity's private preferences, separate from the shared AudioActivity file.
        // playerState and currentTrack are stored only with a playlist, whose playbackState must
        // then be non-null for name().
        if (layoutManager != null) {
            // Save first fully visible item position to preferences
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences savePlaylistPositionSettings = getPreferences(MODE_PRIVATE);
            if (savePlaylistPositionSettings != null) {
                SharedPreferences.Editor savePlaylistPositionEditor = savePlaylistPositionSettings.edit();
                if (savePlaylistPositionEditor != null) {
                    savePlaylistPositionEditor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        savePlaylistPositionEditor.putString("playerState", playlist.playbackState.name());
                        savePlaylistPositionEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    savePlaylistPositionEditor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // Relies on Playlist.matches rather than ==, so a service playlist that is a separate
        // object can still count as this screen's.
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.action.SAVE",
                null, this, Radio192162_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192162_playlist.json"
        );
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must come
        // before the SAVE intent.
        Radio192162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onStart() {
        // Binds with a START intent that carries the player type, unless a bind is done or
        // pending. It then registers three receivers and refreshes the now-playing views; the
        // service's own state is picked up in onServiceConnected.
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to audio service broadcasts
        if (audioReceiver == null) {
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

        // Connect to PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192162.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update now playing track
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Call super implementation
        super.onStop();

        // Save playlist
        if (playlistExpandable && (!Radio192162_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Stop background task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Disconnect from service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from audio broadcasts
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect from PlaylistManager broadcasts
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop updating the elapsed time. onServiceConnected starts it again when playing.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Get rid of track title view reference in case it is stale
        trackTitleView = null;

        // Get rid of seek bar reference, in case it is stale
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();

        // Stop blinking the elapsed time. onServiceConnected starts it again when paused.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info task. audioService is set to null only here, so the reference
     * survives onStop's unbind until the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Call super implementation
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state: an EXPANDED status triggers a fresh expansion, and a
        // SAVED status reloads the saved file if it is under a day (86,400,000 ms) old. Other
        // statuses leave the playlist as it is.
        super.onRestart();

        // Expand or reload playlist for expandable playlists if necessary
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192162_PlaylistManager.getStatus(this);
            if ((status == PlaylistStatus.EXPANDED)) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as a toolbar action when shareVisible is set. The refresh item is
        // kept only when needRefreshAction is set, and storing it in refreshItem lets
        // startRefreshAnimation and stopRefreshAnimation act on it.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the main menu
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action if the flag is set
        if (shareVisible) {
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

        if (needRefreshAction) {
            // Refresh action is visible, so start its animation now if requested earlier
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, including the shuffle items (which leave itemSelected false) and
        // repeat items without a playlist, go on to the superclass.
        boolean itemSelected = false;
        switch (item.getItemId()) {
            case R.id.share: {
                itemSelected = true;

                String messageText = "";
                // Create the text message with a string
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.showsUri())) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    messageText = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the station name when neither source produced text.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, StationInfo.getName(this, defaultThemeColor));
                }
                String subject = messageText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(shareIntent);

                break;
            }
            case R.id.stop: {
                itemSelected = true;

                // Create a Intent to pass to the AudioService
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio192162.this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case R.id.refresh: {
                itemSelected = true;

                // Store current playlist position before refresh
                savePlaylistPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // If there is no playlist, there is no repeat mode
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // If there is no playlist, there is no repeat mode
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // If there is no playlist, there is no repeat mode
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                itemSelected = true;
                // Only a toast is shown; the list is not scrolled.
                Toast.makeText(Radio192162.this,
                        R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                break;
            }
            default: {
                break;
            }
        }
        return itemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * Gets text that describes the track, for sharing
     * @param message the chosen track
     * @return the message text
     */
    private String describeTrack(AudioItem message) {
        // Builds "title (album, artist, year)" from whichever of the three fields are non-empty,
        // appends the uri when showsUri is true, uses the uri alone when there is no title, and
        // finally wraps the text in listening_to. Example: title "T", artist "A", year "1999" and
        // no album gives "T (A, 1999)". A null item gives listening_to of "".
        String messageText = "";
        if (message != null) {
            String title = message.title;
            if ((title != null) && (title.length() > 0)) {
                String album = message.album;
                String artist = message.artist;
                String year = message.year;
                boolean includeAlbum = ((album != null) && (album.length() > 0));
                boolean includeArtist = ((artist != null) && (artist.length() > 0));
                boolean includeYear = ((year != null) && (year.length() > 0));
                if ((includeAlbum) || (includeArtist) || (includeYear)) {
                    // Item has title + one or more metadata fields
                    title += " (";
                    if (includeAlbum) {
                        title += album;
                        if (includeArtist) {
                            title += ", " + artist;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeArtist) {
                        title += artist;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (message.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += message.uri;
                }
            } else {
                String url = message.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = message.uri;
                } else {
                    title = "";
                }
            }
            messageText = title;
        }
        messageText = getString(R.string.listening_to, messageText);
        return messageText;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog caches each created dialog until removeDialog. The progress dialog is removed
        // after every lookup, so it is rebuilt each time; the info dialog is created once and its
        // view, kept in trackInfoView, is refilled in onPrepareDialog.
        Dialog dialog;

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG: {
                // Load the track info view and inflate it
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialogInterface, int which) {
                                 // Clearing the flag stops onSaveInstanceState from recording an
                                 // open dialog, so recreation does not reopen it.
                                 showingTrackInfo = false;
                             }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialogInterface) {
                                   showingTrackInfo = false;
                               }
                        })
                        .create();
                break;
            }
            case AUDIO_TRACK_INFO_DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // Indicate search is happening
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running track info task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task is running; otherwise the progress dialog
                        // simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog. For the info dialog it fills in the title and, for artist,
        // album, year, listener statistics and description, shows the heading, divider and text or
        // hides all three when the text is empty. For the progress dialog it starts the lookup for
        // trackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO_TRACK_INFO_DIALOG) {
            // Fill in stream info if needed
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set trackInfoView dialog text
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    boolean showArtistHeading = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (showArtistHeading) {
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
                    boolean showAlbumHeading = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (showAlbumHeading) {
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
                    boolean showYearHeading = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (showYearHeading) {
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
                    boolean showShoutcastHeading = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (showShoutcastHeading) {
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
                    boolean showDescriptionHeading = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (showDescriptionHeading) {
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
                                // Posting defers the scroll until the view has been laid out, so a
                                // restored trackInfoScrollY can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            }
        } else if (id == AUDIO_TRACK_INFO_DIALOG_PROGRESS) {
            // Get track whose info is needed
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream is queried only when its url differs from lastTrackHtml; otherwise
                // the info dialog opens with the title and description only.
                if (item.kind.isStream()) {
                    // Live stream: only query it if its url differs from the last one
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamResultListener listener = new StreamResultListener(item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    RemoteResultListener listener = new RemoteResultListener(item);
                    // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null
                    // or empty folder opens "a.mp3" directly.
                    if (item.isLocalAsset()) {
                        // Stream is a local asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Open stream asset, using folder if necessary
                            String filename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened as a descriptor, the task is dropped
                            // and the dialog falls back to showing info without stream details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Remove progress dialog
                                        removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);

                                        // Show info without stream details
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Stream is a remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item to look up, the progress dialog is just closed, posted so it
                // runs after preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Remove progress dialog
                            removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the current state
        super.onSaveInstanceState(outState);

        // Save track info request state
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastTrackHtml);
        // Save state of trackInfoView dialog scroll position, if dialog is present
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live scroll offset is captured here, so the restored dialog reopens at
                    // the same place in a long description.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Save trackInfoView
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save animation state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save now playing state
        outState.putString("StatusText", statusText);
    }

    /**
     * Result behavior used by the StreamInfoTask
     */
    final class StreamResultListener implements StreamInfoTask.ResultListener {
        /**
         * The item is bound at creation, so showTrackInfo uses the track that was asked about even
         * if trackInfoItem has changed meanwhile.
         */
        private AudioItem trackItem;

        /**
         * @param item the track whose info is desired
         */
        public StreamResultListener(AudioItem item) {
            trackItem = item;
        }

        @Override
        public void onResult(TrackResult result) {
            showTrackInfo(trackItem, result);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the message as the last track HTML. Any failure
            // closes the waiting dialog with a toast.
            switch (errorCode) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    lastTrackHtml = html;
                    break;
                default:
                    break;
            }
            // Posted to the handler so the dialog removal and the toast run on its thread.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);
                        Toast.makeText(Radio192162.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Result behavior used by the AssetInfoTask and the RemoteInfoTask
     */
    final class RemoteResultListener implements TrackInfoListener {
        // Save the track used for this audio fetch task
        private AudioItem item;

        /**
         * @param item the track whose info is desired
         */
        public RemoteResultListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Replaces the wait dialog with the track info dialog. With no track info the artist,
         * album and year fields are cleared, so values from an earlier track are not shown.
         */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            trackInfoTask = null;
            trackInfoItem = null;
            // Unlike showTrackInfo, this swaps the dialogs directly rather than through the
            // handler.
            removeDialog(AUDIO_TRACK_INFO_DIALOG_PROGRESS);
            trackInfoTitle = item.title;
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(AUDIO_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Brings cache states of the playlist's tracks up to date
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio192162 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            // Goes through each playlist item the cache service knows. Downloaded entries are
            // marked not downloaded unless caching is enabled and the cached file still exists.
            // With the audio service bound, it also re-queues QUEUED downloads when auto download
            // is on and sets STOPPED on PLAYING or STREAMING entries that are not the service's
            // current track. The current track is set to STREAMING, PLAYING or PAUSED. Cancelling
            // stops the loop early, and the result says whether anything changed.
            boolean notify = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean isDeleteUnused = CacheSettings.isCacheEnabled();
                boolean isResumeQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean inService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not playing this playlist, isCurrent is tested against
                    // the empty item rather than a real track.
                    AudioItem serviceTrack = (inService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(serviceTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ((cacheItem.downloaded) &&
                                        (!(isDeleteUnused &&
                                                (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(uri))).exists()))) {
                                    // Cached file is gone, so mark it as not downloaded
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    notify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isResumeQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.kind.isStream()) {
                                            activity.audioCacheService.requestDownload(item.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!inService || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }
                            if (inService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        notify = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        notify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ((cacheItem.downloaded) &&
                                        (!(isDeleteUnused &&
                                                (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                                                (new File(activity.audioCacheService.getPath(uri))).exists()))) {
                                    // Cached file is gone, so mark it as not downloaded
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed, because the task's result type is Object.
            return new Boolean(notify);
        }

        @Override
        protected void onPostExecute(Object objectResult) {
            // Runs on the main thread after the background pass, and redraws the list only when
            // that pass changed something and the task was not cancelled.
            Boolean result = (Boolean)objectResult;
            if ((!isCancelled()) && (result)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
